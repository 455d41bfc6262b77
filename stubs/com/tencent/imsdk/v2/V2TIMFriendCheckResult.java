// Stand-in for the IM SDK (see V2TIMManager): one user's relation, from checkFriend.
package com.tencent.imsdk.v2;

public class V2TIMFriendCheckResult {
    String userID;
    int resultCode, resultType;

    public String getUserID() { return userID; }
    public int getResultCode() { return resultCode; }
    public int getResultType() { return resultType; }
}
