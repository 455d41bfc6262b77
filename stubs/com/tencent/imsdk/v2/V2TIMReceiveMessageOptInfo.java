// Stand-in for the IM SDK (see V2TIMManager): how a user's one-to-one messages are received.
package com.tencent.imsdk.v2;

public class V2TIMReceiveMessageOptInfo {
    String userID;
    int opt;

    public String getUserID() { return userID; }
    public int getC2CReceiveMessageOpt() { return opt; }
}
