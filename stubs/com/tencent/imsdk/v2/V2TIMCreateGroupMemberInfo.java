// Stand-in for the IM SDK (see V2TIMManager): a member given to createGroup.
package com.tencent.imsdk.v2;

public class V2TIMCreateGroupMemberInfo {
    String userID;
    int role = 200;

    public void setUserID(String v) { userID = v; }
    public void setRole(int v) { role = v; }
}
