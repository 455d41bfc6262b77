// Stand-in for the IM SDK (see V2TIMManager): a user's whole profile; a field left unset (null) is not changed by setSelfInfo.
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMUserFullInfo extends V2TIMUserInfo {
    String selfSignature;
    Integer gender, allowType;
    Long birthday;
    Map<String, byte[]> customInfo;

    public String getSelfSignature() { return selfSignature; }
    public int getGender() { return gender != null ? gender : 0; }
    public int getAllowType() { return allowType != null ? allowType : 0; }
    public long getBirthday() { return birthday != null ? birthday : 0; }
    public Map<String, byte[]> getCustomInfo() { return customInfo != null ? customInfo : new HashMap<>(); }
    public void setNickname(String v) { nickName = v; }
    public void setFaceUrl(String v) { faceUrl = v; }
    public void setSelfSignature(String v) { selfSignature = v; }
    public void setGender(int v) { gender = v; }
    public void setAllowType(int v) { allowType = v; }
    public void setBirthday(long v) { birthday = v; }
    public void setCustomInfo(Map<String, byte[]> v) { customInfo = v; }

    void merge(V2TIMUserFullInfo u) {
        if (u.nickName != null) nickName = u.nickName;
        if (u.faceUrl != null) faceUrl = u.faceUrl;
        if (u.selfSignature != null) selfSignature = u.selfSignature;
        if (u.gender != null) gender = u.gender;
        if (u.allowType != null) allowType = u.allowType;
        if (u.birthday != null) birthday = u.birthday;
        if (u.customInfo != null) {
            customInfo = customInfo != null ? customInfo : new HashMap<>();
            customInfo.putAll(u.customInfo);
        }
    }
}
