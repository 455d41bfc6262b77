// Stand-in for the IM SDK (see V2TIMManager): one user's result of an invite or kick (0 fail, 1 done, 2 invalid).
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberOperationResult {
    String memberID;
    int result;

    V2TIMGroupMemberOperationResult(String memberID, int result) {
        this.memberID = memberID;
        this.result = result;
    }

    public String getMemberID() { return memberID; }
    public int getResult() { return result; }
}
