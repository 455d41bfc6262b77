// Stand-in for the IM SDK (see V2TIMManager): what an offline push shows for a message (no pushes here).
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
    public void setTitle(String v) {}
    public void setDesc(String v) {}
    public void setExt(byte[] v) {}
}
