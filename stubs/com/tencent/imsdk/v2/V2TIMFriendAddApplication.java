// Stand-in for the IM SDK (see V2TIMManager): what addFriend asks for.
package com.tencent.imsdk.v2;

public class V2TIMFriendAddApplication {
    String userID, friendRemark, addWording;

    public V2TIMFriendAddApplication(String userID) { this.userID = userID; }
    public void setFriendRemark(String v) { friendRemark = v; }
    public void setAddWording(String v) { addWording = v; }
}
