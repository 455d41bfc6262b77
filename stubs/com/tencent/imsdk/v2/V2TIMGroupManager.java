// Stand-in for the IM SDK (see V2TIMManager): groups in the shared store, with owner, members, roles,
// mute times, attributes and join applications; events reach the members' group listeners.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.V2TIMManager.*;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class V2TIMGroupManager {
    static final int MEMBER = 200, ADMIN = 300, OWNER = 400;
    static final Map<String, Group> groups = new LinkedHashMap<>();
    static final List<V2TIMGroupApplication> applications = new ArrayList<>();
    private static int nextId = 1;

    static class Group {
        final V2TIMGroupInfo info;
        final Map<String, V2TIMGroupMemberFullInfo> members = new LinkedHashMap<>();
        final Map<String, String> attributes = new HashMap<>();

        Group(V2TIMGroupInfo info) { this.info = info; }
        List<String> ids() { return new ArrayList<>(members.keySet()); }
        int role(String userId) { return members.containsKey(userId) ? members.get(userId).role : 0; }
    }

    /** The member ids of a group, or null when there is no such group. */
    static List<String> memberIds(String groupID) {
        Group g = groups.get(groupID);
        return g != null ? g.ids() : null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The group me acts on, holding at least role (0: anyone), or null after failing callback. */
    private static Group find(String groupID, int role, Object cb) {
        Group g = groups.get(groupID);
        return ready(cb) && ok(cb, !TextUtils.isEmpty(groupID), ERR_INVALID_PARAMETERS, "groupID is empty")
                && ok(cb, g != null, ERR_GROUP_NOT_FOUND, "group not found: " + groupID)
                && ok(cb, g.role(me()) >= role, ERR_NO_PERMISSION, "no permission in " + groupID) ? g : null;
    }

    private static void event(Collection<String> audience, Consumer<V2TIMGroupListener> event) {
        tell(audience, groupListeners, event);
    }

    private static <M extends V2TIMGroupMemberInfo> M fill(M m, String userId) {
        m.userID = userId;
        m.nickName = known(userId).getNickName();
        m.faceUrl = known(userId).getFaceUrl();
        return m;
    }

    private static V2TIMGroupMemberInfo member(String userId) {
        return fill(new V2TIMGroupMemberInfo(), userId);
    }

    private static List<V2TIMGroupMemberFullInfo> full(Group g, Collection<String> userIds) {
        return userIds.stream().filter(g.members::containsKey).map(id -> fill(g.members.get(id), id)).collect(Collectors.toList());
    }

    private static V2TIMGroupInfo info(Group g) {
        V2TIMGroupInfo c = new V2TIMGroupInfo().merge(g.info);
        c.groupID = g.info.groupID;
        c.groupType = g.info.groupType;
        c.owner = g.info.owner;
        c.createTime = g.info.createTime;
        c.memberCount = g.members.size();
        c.role = g.role(me());
        return c;
    }

    private static List<Group> joined() {
        return groups.values().stream().filter(g -> g.role(me()) != 0).collect(Collectors.toList());
    }

    private static void add(Group g, String userId, int role) {
        V2TIMGroupMemberFullInfo m = new V2TIMGroupMemberFullInfo();
        m.userID = userId;
        m.role = role;
        m.joinTime = now();
        g.members.put(userId, m);
    }

    private static void enter(Group g, String userId) {
        add(g, userId, MEMBER);
        event(g.ids(), l -> l.onMemberEnter(g.info.groupID, map(Collections.singleton(userId), V2TIMGroupManager::member)));
    }

    /** Work groups are joined by invitation only, Public ones with approval, the others freely. */
    public void createGroup(V2TIMGroupInfo info, List<V2TIMCreateGroupMemberInfo> memberList, V2TIMValueCallback<String> callback) {
        List<V2TIMCreateGroupMemberInfo> list = memberList != null ? memberList : new ArrayList<>();
        String id = info == null || TextUtils.isEmpty(info.groupID) ? "@TGS#" + nextId++ : info.groupID, me = me();
        if (!ready(callback) || !ok(callback, info != null && Arrays.asList("Work", "Public", "Meeting", "AVChatRoom").contains(info.groupType),
                ERR_INVALID_PARAMETERS, "invalid group type") || !ok(callback, !groups.containsKey(id), ERR_GROUP_ID_IN_USE, "group id in use: " + id)
                || !ok(callback, list.stream().allMatch(m -> users.containsKey(m.userID)), ERR_USER_NOT_FOUND, "unknown member")) {
            return;
        }
        Group g = new Group(new V2TIMGroupInfo().merge(info));
        g.info.groupID = id;
        g.info.groupType = info.groupType;
        g.info.owner = me;
        g.info.createTime = now();
        g.info.groupAddOpt = info.groupAddOpt >= 0 ? info.groupAddOpt : "Work".equals(info.groupType) ? 0 : "Public".equals(info.groupType) ? 1 : 2;
        add(g, me, OWNER);
        list.stream().filter(m -> !m.userID.equals(me)).forEach(m -> add(g, m.userID, m.role == ADMIN ? ADMIN : MEMBER));
        groups.put(id, g);
        succeed(callback, id);
        event(Collections.singleton(me), l -> l.onGroupCreated(id));
    }

    void join(String groupID, String message, V2TIMCallback callback) {
        Group g = find(groupID, 0, callback);
        String me = me();
        if (g == null || !ok(callback, g.role(me) == 0, ERR_ALREADY_GROUP_MEMBER, "already a member of " + groupID)
                || !ok(callback, g.info.groupAddOpt != 0, ERR_NO_PERMISSION, groupID + " is joined by invitation only")) {
            return;
        }
        succeed(callback);
        if (g.info.groupAddOpt == 2) {
            enter(g, me);
            return;
        }
        V2TIMGroupApplication a = new V2TIMGroupApplication();
        a.groupID = groupID;
        a.fromUser = me;
        a.requestMsg = message;
        a.addTime = now();
        applications.add(a);
        event(g.members.keySet().stream().filter(id -> g.role(id) >= ADMIN).collect(Collectors.toList()), l -> l.onReceiveJoinApplication(groupID, member(me), message));
    }

    void quit(String groupID, V2TIMCallback callback) {
        Group g = find(groupID, MEMBER, callback);
        String me = me();
        if (g != null && ok(callback, g.role(me) != OWNER || "Work".equals(g.info.groupType), ERR_NO_PERMISSION, "the owner must transfer or dismiss the group")) {
            g.members.remove(me);
            succeed(callback);
            event(g.ids(), l -> l.onMemberLeave(groupID, member(me)));
        }
    }

    void dismiss(String groupID, V2TIMCallback callback) {
        Group g = find(groupID, OWNER, callback);
        String me = me();
        if (g != null) {
            groups.remove(groupID);
            applications.removeIf(a -> a.groupID.equals(groupID));
            succeed(callback);
            event(g.ids(), l -> l.onGroupDismissed(groupID, member(me)));
        }
    }

    public void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        if (ready(callback)) {
            succeed(callback, map(joined(), V2TIMGroupManager::info));
        }
    }

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        if (given(callback, groupIDList)) {
            succeed(callback, map(groupIDList, id -> {
                V2TIMGroupInfoResult r = new V2TIMGroupInfoResult();
                Group g = groups.get(id);
                r.resultCode = g != null ? 0 : ERR_GROUP_NOT_FOUND;
                r.resultMessage = g != null ? "" : "group not found: " + id;
                r.groupInfo = g != null ? info(g) : null;
                return r;
            }));
        }
    }

    public void searchGroups(V2TIMGroupSearchParam param, V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        if (given(callback, param != null ? param.keywordList : null)) {
            succeed(callback, map(joined().stream().filter(g -> matches(param.keywordList, g.info.groupID, g.info.groupName))
                    .collect(Collectors.toList()), V2TIMGroupManager::info));
        }
    }

    /**
     * Unlike the SDK, which tells the group's members of a profile change through
     * onGroupInfoChanged, this stub raises no event here, and its listener has no such callback.
     */
    public void setGroupInfo(V2TIMGroupInfo info, V2TIMCallback callback) {
        Group g = find(info != null ? info.groupID : null, ADMIN, callback);
        if (g != null) {
            g.info.merge(info);
            succeed(callback);
        }
    }

    public void initGroupAttributes(String groupID, HashMap<String, String> attributes, V2TIMCallback callback) {
        changeAttributes(groupID, attributes, null, callback);
    }

    public void setGroupAttributes(String groupID, HashMap<String, String> attributes, V2TIMCallback callback) {
        changeAttributes(groupID, attributes, new ArrayList<>(), callback);
    }

    /** No keys: every attribute. */
    public void deleteGroupAttributes(String groupID, List<String> keys, V2TIMCallback callback) {
        changeAttributes(groupID, null, keys == null || keys.isEmpty() ? null : keys, callback);
    }

    /** Removes the attributes named in remove (all when null), then puts add; members hear the result. */
    private void changeAttributes(String groupID, Map<String, String> add, List<String> remove, V2TIMCallback callback) {
        Group g = find(groupID, MEMBER, callback);
        if (g != null) {
            g.attributes.keySet().removeAll(remove != null ? remove : new ArrayList<>(g.attributes.keySet()));
            g.attributes.putAll(add != null ? add : new HashMap<>());
            succeed(callback);
            Map<String, String> all = new HashMap<>(g.attributes);
            event(g.ids(), l -> l.onGroupAttributeChanged(groupID, all));
        }
    }

    /** No keys: every attribute. */
    public void getGroupAttributes(String groupID, List<String> keys, V2TIMValueCallback<Map<String, String>> callback) {
        Group g = find(groupID, MEMBER, callback);
        if (g != null) {
            Map<String, String> map = new HashMap<>(g.attributes);
            map.keySet().retainAll(keys == null || keys.isEmpty() ? map.keySet() : keys);
            succeed(callback, map);
        }
    }

    /** Online members are those logged in; in this process that is the app's user. */
    public void getGroupOnlineMemberCount(String groupID, V2TIMValueCallback<Integer> callback) {
        Group g = find(groupID, MEMBER, callback);
        if (g != null) {
            succeed(callback, g.role(loginUser) != 0 ? 1 : 0);
        }
    }

    /** filter: 0 all, or the bits 1 owner, 2 admins, 4 others; one page (nextSeq 0) holds them all. */
    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        // The nextSeq argument is ignored and the result's nextSeq stays 0, whereas the SDK pages
        // a large group and answers a nonzero nextSeq until the last page.
        Group g = find(groupID, MEMBER, callback);
        if (g != null) {
            V2TIMGroupMemberInfoResult r = new V2TIMGroupMemberInfoResult();
            r.memberInfoList = full(g, g.members.keySet());
            r.memberInfoList.removeIf(m -> filter != 0 && (filter & (m.role == OWNER ? 1 : m.role == ADMIN ? 2 : 4)) == 0);
            succeed(callback, r);
        }
    }

    public void getGroupMembersInfo(String groupID, List<String> memberList, V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>> callback) {
        Group g = find(groupID, MEMBER, callback);
        if (g != null && given(callback, memberList)) {
            succeed(callback, full(g, memberList));
        }
    }

    /** Searches the joined groups (or those of groupIDList). */
    public void searchGroupMembers(V2TIMGroupMemberSearchParam param, V2TIMValueCallback<HashMap<String, List<V2TIMGroupMemberFullInfo>>> callback) {
        if (given(callback, param != null ? param.keywordList : null)) {
            HashMap<String, List<V2TIMGroupMemberFullInfo>> found = new HashMap<>();
            for (Group g : joined()) {
                List<V2TIMGroupMemberFullInfo> list = full(g, g.members.keySet());
                list.removeIf(m -> !matches(param.keywordList, m.userID, m.nickName, m.nameCard));
                if (!list.isEmpty() && (param.groupIDList == null || param.groupIDList.isEmpty() || param.groupIDList.contains(g.info.groupID))) {
                    found.put(g.info.groupID, list);
                }
            }
            succeed(callback, found);
        }
    }

    /** The member userID of g that me may change (themself, or one of lower role), or null after failing callback. */
    private static V2TIMGroupMemberFullInfo target(Group g, String userID, Object callback) {
        V2TIMGroupMemberFullInfo m = g == null ? null : g.members.get(userID);
        return g != null && ok(callback, m != null, ERR_USER_NOT_FOUND, userID + " is not a member")
                && ok(callback, userID.equals(me()) || g.role(me()) > m.role, ERR_NO_PERMISSION, "no permission over " + userID) ? m : null;
    }

    public void setGroupMemberInfo(String groupID, V2TIMGroupMemberFullInfo info, V2TIMCallback callback) {
        V2TIMGroupMemberFullInfo m = target(find(groupID, MEMBER, callback), info != null ? info.userID : null, callback);
        if (m != null) {
            m.nameCard = info.nameCard != null ? info.nameCard : m.nameCard;
            succeed(callback);
        }
    }

    /**
     * No event follows a mute here, unlike the SDK, which tells the group's members through
     * onMemberInfoChanged; this stub's listener lacks that callback.
     */
    public void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        V2TIMGroupMemberFullInfo m = target(find(groupID, ADMIN, callback), userID, callback);
        if (m != null) {
            m.muteUntil = seconds > 0 ? now() + seconds : 0;
            succeed(callback);
        }
    }

    /**
     * The SDK tells members of a role change through onGrantAdministrator or
     * onRevokeAdministrator; this stub raises no event, and its listener lacks both callbacks.
     */
    public void setGroupMemberRole(String groupID, String userID, int role, V2TIMCallback callback) {
        V2TIMGroupMemberFullInfo m = target(find(groupID, OWNER, callback), userID, callback);
        if (m != null && ok(callback, role == MEMBER || role == ADMIN, ERR_INVALID_PARAMETERS, "role must be 200 or 300")) {
            m.role = role;
            succeed(callback);
        }
    }

    public void transferGroupOwner(String groupID, String userID, V2TIMCallback callback) {
        Group g = find(groupID, OWNER, callback);
        V2TIMGroupMemberFullInfo m = target(g, userID, callback);
        if (m != null && ok(callback, !userID.equals(me()), ERR_INVALID_PARAMETERS, "already the owner")) {
            g.members.get(me()).role = MEMBER;
            m.role = OWNER;
            g.info.owner = userID;
            succeed(callback);
        }
    }

    /** Adds the known users who are not members yet (result 1); 0 for unknown users, 2 for members. */
    public void inviteUserToGroup(String groupID, List<String> userList, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        Group g = find(groupID, MEMBER, callback);
        if (g != null && ok(callback, !"AVChatRoom".equals(g.info.groupType), ERR_NO_PERMISSION, "no invitations to an AVChatRoom")) {
            List<String> added = each(userList, callback, id -> !users.containsKey(id) ? 0 : g.role(id) != 0 ? 2 : 1, id -> add(g, id, MEMBER));
            String me = me();
            event(added.isEmpty() ? added : g.ids(), l -> l.onMemberInvited(groupID, member(me), map(added, V2TIMGroupManager::member)));
        }
    }

    /** Removes the members of lower role than me (result 1); 0 for the others, 2 for non-members. */
    public void kickGroupMember(String groupID, List<String> memberList, String reason, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        Group g = find(groupID, ADMIN, callback);
        if (g != null) {
            List<String> audience = g.ids(), kicked = each(memberList, callback, id -> g.role(id) == 0 ? 2 : g.role(id) >= g.role(me()) ? 0 : 1, g.members::remove);
            String me = me();
            event(kicked.isEmpty() ? kicked : audience, l -> l.onMemberKicked(groupID, member(me), map(kicked, V2TIMGroupManager::member)));
        }
    }

    /** Answers each id's result from op, applies change to those with result 1 and returns them. */
    private static List<String> each(List<String> ids, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback,
                                     Function<String, Integer> op, Consumer<String> change) {
        List<String> done = new ArrayList<>();
        if (given(callback, ids)) {
            succeed(callback, map(ids, id -> {
                V2TIMGroupMemberOperationResult r = new V2TIMGroupMemberOperationResult(id, op.apply(id));
                if (r.result == 1) {
                    change.accept(id);
                    done.add(id);
                }
                return r;
            }));
        }
        return done;
    }

    /** The applications to the groups me administers. */
    private static List<V2TIMGroupApplication> mine() {
        return applications.stream().filter(a -> groups.get(a.groupID).role(me()) >= ADMIN).collect(Collectors.toList());
    }

    public void getGroupApplicationList(V2TIMValueCallback<V2TIMGroupApplicationResult> callback) {
        if (ready(callback)) {
            V2TIMGroupApplicationResult r = new V2TIMGroupApplicationResult();
            r.groupApplicationList = mine();
            r.unreadCount = (int) r.groupApplicationList.stream().filter(a -> !a.read).count();
            succeed(callback, r);
        }
    }

    public void setGroupApplicationRead(V2TIMCallback callback) {
        if (ready(callback)) {
            mine().forEach(a -> a.read = true);
            succeed(callback);
        }
    }

    public void acceptGroupApplication(V2TIMGroupApplication application, String reason, V2TIMCallback callback) {
        handle(application, true, reason, callback);
    }

    public void refuseGroupApplication(V2TIMGroupApplication application, String reason, V2TIMCallback callback) {
        handle(application, false, reason, callback);
    }

    private void handle(V2TIMGroupApplication a, boolean agree, String reason, V2TIMCallback callback) {
        Group g = find(a != null ? a.groupID : null, ADMIN, callback);
        String me = me();
        if (g != null && ok(callback, applications.contains(a) && a.handleStatus == 0, ERR_INVALID_PARAMETERS, "the application is not pending")) {
            a.handleStatus = 2;
            a.handleResult = agree ? 1 : 0;
            a.handledMsg = reason;
            a.read = true;
            succeed(callback);
            event(Collections.singleton(a.fromUser), l -> l.onApplicationProcessed(a.groupID, member(me), agree, reason));
            if (agree && g.role(a.fromUser) == 0) {
                enter(g, a.fromUser);
            }
        }
    }
}
