// Stand-in for the IM SDK (see V2TIMManager): a group member as events name them.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
    String userID, nickName, nameCard, faceUrl;

    public String getUserID() { return userID; }
    public String getNickName() { return nickName; }
    public String getNameCard() { return nameCard; }
    public String getFaceUrl() { return faceUrl; }
    public void setUserID(String v) { userID = v; }
    public void setNameCard(String v) { nameCard = v; }
}
