// Stand-in for the IM SDK (see V2TIMManager): a group's profile; setGroupInfo changes the fields set.
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {
    String groupID, groupType, groupName, notification, introduction, faceUrl, owner;
    long createTime;
    int memberCount, role, groupAddOpt = -1;

    public String getGroupID() { return groupID; }
    public String getGroupType() { return groupType; }
    public String getGroupName() { return groupName; }
    public String getNotification() { return notification; }
    public String getIntroduction() { return introduction; }
    public String getFaceUrl() { return faceUrl; }
    public String getOwner() { return owner; }
    public long getCreateTime() { return createTime; }
    public int getMemberCount() { return memberCount; }
    public int getRole() { return role; }
    public int getGroupAddOpt() { return groupAddOpt; }
    public void setGroupID(String v) { groupID = v; }
    public void setGroupType(String v) { groupType = v; }
    public void setGroupName(String v) { groupName = v; }
    public void setNotification(String v) { notification = v; }
    public void setIntroduction(String v) { introduction = v; }
    public void setFaceUrl(String v) { faceUrl = v; }
    public void setGroupAddOpt(int v) { groupAddOpt = v; }

    /** Copies the fields set in other, the profile part only. */
    V2TIMGroupInfo merge(V2TIMGroupInfo o) {
        if (o.groupName != null) groupName = o.groupName;
        if (o.notification != null) notification = o.notification;
        if (o.introduction != null) introduction = o.introduction;
        if (o.faceUrl != null) faceUrl = o.faceUrl;
        if (o.groupAddOpt >= 0) groupAddOpt = o.groupAddOpt;
        return this;
    }
}
