// Stand-in for the IM SDK (see V2TIMManager): one user's result of a friend or black list change.
package com.tencent.imsdk.v2;

public class V2TIMFriendOperationResult {
    String userID, resultInfo;
    int resultCode;

    V2TIMFriendOperationResult(String userID, int resultCode, String resultInfo) {
        this.userID = userID;
        this.resultCode = resultCode;
        this.resultInfo = resultInfo;
    }

    public String getUserID() { return userID; }
    public int getResultCode() { return resultCode; }
    public String getResultInfo() { return resultInfo; }
}
