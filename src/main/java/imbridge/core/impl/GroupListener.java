package imbridge.core.impl;

import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;

import java.util.List;
import java.util.Map;

/** Forwards each group event to the helper's groupCallback, with the event's name as type. */
public class GroupListener extends V2TIMGroupListener {
    private final IMHelper helper;

    public GroupListener(IMHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
        helper.emit(helper.groupCallback, "onMemberEnter", "groupId", groupID, "memberList", memberList);
    }

    @Override
    public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
        helper.emit(helper.groupCallback, "onMemberLeave", "groupId", groupID, "member", member);
    }

    @Override
    public void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
        helper.emit(helper.groupCallback, "onMemberInvited", "groupId", groupID, "opUser", opUser, "memberList", memberList);
    }

    @Override
    public void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
        helper.emit(helper.groupCallback, "onMemberKicked", "groupId", groupID, "opUser", opUser, "memberList", memberList);
    }

    @Override
    public void onGroupCreated(String groupID) {
        helper.emit(helper.groupCallback, "onGroupCreated", "groupId", groupID);
    }

    @Override
    public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
        helper.emit(helper.groupCallback, "onGroupDismissed", "groupId", groupID, "opUser", opUser);
    }

    @Override
    public void onReceiveJoinApplication(String groupID, V2TIMGroupMemberInfo member, String opReason) {
        helper.emit(helper.groupCallback, "onReceiveJoinApplication", "groupId", groupID, "member", member, "opReason", opReason);
    }

    @Override
    public void onApplicationProcessed(String groupID, V2TIMGroupMemberInfo opUser, boolean isAgreeJoin, String opReason) {
        helper.emit(helper.groupCallback, "onApplicationProcessed", "groupId", groupID, "opUser", opUser, "isAgreeJoin", isAgreeJoin, "opReason", opReason);
    }

    @Override
    public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
        helper.emit(helper.groupCallback, "onGroupAttributeChanged", "groupId", groupID, "attributes", groupAttributeMap);
    }
}
