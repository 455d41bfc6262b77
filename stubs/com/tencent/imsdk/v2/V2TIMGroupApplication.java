// Stand-in for the IM SDK (see V2TIMManager): a request to join a group that needs approval.
package com.tencent.imsdk.v2;

public class V2TIMGroupApplication {
    public static final int V2TIM_GROUP_APPLICATION_HANDLE_STATUS_UNHANDLED = 0;
    String groupID, fromUser, requestMsg, handledMsg;
    long addTime;
    int handleStatus, handleResult;
    boolean read;

    public String getGroupID() { return groupID; }
    public String getFromUser() { return fromUser; }
    public String getRequestMsg() { return requestMsg; }
    public String getHandledMsg() { return handledMsg; }
    public long getAddTime() { return addTime; }
    public int getHandleStatus() { return handleStatus; }
    public int getHandleResult() { return handleResult; }
}
