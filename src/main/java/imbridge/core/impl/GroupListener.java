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

    /**
     * kv alternates keys and values. emit runs each value through toJson, so member infos become
     * objects of their getters.
     */
    private void tell(String type, Object... kv) {
        helper.emit(helper.groupCallback, type, kv);
    }

    @Override
    public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
        tell("onMemberEnter", "groupId", groupID, "memberList", memberList);
    }

    @Override
    public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
        // A single member, not a list, goes under "member".
        tell("onMemberLeave", "groupId", groupID, "member", member);
    }

    @Override
    public void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
        tell("onMemberInvited", "groupId", groupID, "opUser", opUser, "memberList", memberList);
    }

    @Override
    public void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
        tell("onMemberKicked", "groupId", groupID, "opUser", opUser, "memberList", memberList);
    }

    @Override
    public void onGroupCreated(String groupID) {
        // Only the group id is sent with this event.
        tell("onGroupCreated", "groupId", groupID);
    }

    @Override
    public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
        tell("onGroupDismissed", "groupId", groupID, "opUser", opUser);
    }

    @Override
    public void onReceiveJoinApplication(String groupID, V2TIMGroupMemberInfo member, String opReason) {
        // opReason passes as text, or null when the SDK gives none.
        tell("onReceiveJoinApplication", "groupId", groupID, "member", member, "opReason", opReason);
    }

    @Override
    public void onApplicationProcessed(String groupID, V2TIMGroupMemberInfo opUser, boolean isAgreeJoin, String opReason) {
        // isAgreeJoin is a boolean and passes unchanged.
        tell("onApplicationProcessed", "groupId", groupID, "opUser", opUser, "isAgreeJoin", isAgreeJoin, "opReason", opReason);
    }

    @Override
    public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
        // The attribute map becomes a JSON object with the same keys.
        tell("onGroupAttributeChanged", "groupId", groupID, "attributes", groupAttributeMap);
    }
}
