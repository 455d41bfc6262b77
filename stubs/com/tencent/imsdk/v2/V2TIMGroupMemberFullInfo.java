// Stand-in for the IM SDK (see V2TIMManager): a group member with role (200 member, 300 admin, 400 owner) and mute time.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {
    int role;
    long muteUntil, joinTime;

    public int getRole() { return role; }
    public long getMuteUntil() { return muteUntil; }
    public long getJoinTime() { return joinTime; }
}
