// Stand-in for the IM SDK (see V2TIMManager): a result with its code, text and value.
package com.tencent.imsdk.v2;

public interface V2TIMCompleteCallback<T> {
    void onComplete(int code, String desc, T t);
}
