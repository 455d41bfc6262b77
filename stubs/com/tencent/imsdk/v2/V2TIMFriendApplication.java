// Stand-in for the IM SDK (see V2TIMManager): a friend request, to the user (type 1, come in) or from them (2, send out).
package com.tencent.imsdk.v2;

public class V2TIMFriendApplication {
    public static final int V2TIM_FRIEND_APPLICATION_COME_IN = 1;
    public static final int V2TIM_FRIEND_APPLICATION_SEND_OUT = 2;
    String userID, addWording, remark;
    long addTime;
    int type;
    boolean read;

    public String getUserID() { return userID; }
    public String getNickname() { return V2TIMManager.known(userID).getNickName(); }
    public String getAddWording() { return addWording; }
    public long getAddTime() { return addTime; }
    public int getType() { return type; }
}
