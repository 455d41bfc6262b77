// Stand-in for the IM SDK (see V2TIMManager): a user's status (1 online, 2 offline) and custom status.
package com.tencent.imsdk.v2;

public class V2TIMUserStatus {
    String userID, customStatus;
    int statusType;

    public String getUserID() { return userID; }
    public int getStatusType() { return statusType; }
    public String getCustomStatus() { return customStatus; }
    public void setCustomStatus(String v) { customStatus = v; }
}
