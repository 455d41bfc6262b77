// Stand-in for the IM SDK (see V2TIMManager): a friend as the user sees them (remark, friend groups, profile).
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMFriendInfo {
    String userID, friendRemark;
    List<String> friendGroups;
    V2TIMUserFullInfo userProfile;

    public String getUserID() { return userID; }
    public String getFriendRemark() { return friendRemark; }
    public List<String> getFriendGroups() { return friendGroups; }
    public V2TIMUserFullInfo getUserProfile() { return userProfile; }
    public void setUserID(String v) { userID = v; }
    public void setFriendRemark(String v) { friendRemark = v; }
}
