// Stand-in for the IM SDK (see V2TIMManager): a send's upload progress and result.
package com.tencent.imsdk.v2;

public interface V2TIMSendCallback<T> extends V2TIMValueCallback<T> {
    void onProgress(int progress);
}
