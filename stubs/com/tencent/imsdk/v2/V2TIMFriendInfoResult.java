// Stand-in for the IM SDK (see V2TIMManager): one user's answer to getFriendsInfo or searchFriends.
package com.tencent.imsdk.v2;

public class V2TIMFriendInfoResult {
    int resultCode, relation;
    String resultInfo;
    V2TIMFriendInfo friendInfo;

    public int getResultCode() { return resultCode; }
    public String getResultInfo() { return resultInfo; }
    public int getRelation() { return relation; }
    public V2TIMFriendInfo getFriendInfo() { return friendInfo; }
}
