// Stand-in for the IM SDK (see V2TIMManager): group events, registered with V2TIMManager.addGroupListener.
package com.tencent.imsdk.v2;

import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK's listener, this stub has no onGroupInfoChanged or onQuitFromGroup, so those
 * events never arrive.
 */
public abstract class V2TIMGroupListener {
    public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {}
    public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {}
    public void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {}
    public void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {}
    public void onGroupCreated(String groupID) {}
    public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {}
    public void onReceiveJoinApplication(String groupID, V2TIMGroupMemberInfo member, String opReason) {}
    public void onApplicationProcessed(String groupID, V2TIMGroupMemberInfo opUser, boolean isAgreeJoin, String opReason) {}
    public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {}
}
