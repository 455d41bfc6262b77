// Stand-in for the IM SDK (see V2TIMManager): each user's friends (with remarks), friend groups, friend
// requests and black list in the shared store. Adding a user whose profile's allowType is 1 makes a
// request for them to answer (2: nobody may add them); events go to the user concerned.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.V2TIMFriendApplication.*;
import static com.tencent.imsdk.v2.V2TIMManager.*;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class V2TIMFriendshipManager {
    static final int NEED_CONFIRM = 30539, DENY_ANY = 30516, IN_SELF_BLACKLIST = 30515, IN_PEER_BLACKLIST = 30525, NOT_FRIEND = 31704;
    /**
     * All relations of every user live in this static in-memory map. It is shared by every user of
     * the process and is lost when the process ends, unlike the real SDK, which keeps them on its
     * server.
     */
    static final Map<String, Social> socials = new HashMap<>();
    private final List<V2TIMFriendshipListener> listeners = new CopyOnWriteArrayList<>();

    /** A user's friends (id to remark), friend groups (name to ids), requests to and from them, and black list. */
    static class Social {
        final Map<String, String> friends = new LinkedHashMap<>();
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        final List<V2TIMFriendApplication> requests = new ArrayList<>();
        final List<String> blocked = new ArrayList<>();
    }

    private static Social of(String user) {
        return socials.computeIfAbsent(user, k -> new Social());
    }

    public void addFriendListener(V2TIMFriendshipListener listener) {
        listeners.add(listener);
    }

    public void removeFriendListener(V2TIMFriendshipListener listener) {
        listeners.remove(listener);
    }

    private void event(String user, Consumer<V2TIMFriendshipListener> event) {
        tell(Collections.singleton(user), listeners, event);
    }

    private static List<V2TIMFriendInfo> infos(String owner, Collection<String> ids) {
        return map(ids, id -> {
            V2TIMFriendInfo f = new V2TIMFriendInfo();
            f.userID = id;
            f.friendRemark = of(owner).friends.get(id);
            f.userProfile = users.get(id);
            f.friendGroups = of(owner).groups.keySet().stream().filter(name -> of(owner).groups.get(name).contains(id)).collect(Collectors.toList());
            return f;
        });
    }

    private static V2TIMFriendOperationResult result(String id, int code) {
        // Result texts are fixed strings made here, not the server's messages.
        return new V2TIMFriendOperationResult(id, code, code == 0 ? "" : code == NEED_CONFIRM ? "waiting for confirmation"
                : code == NOT_FRIEND ? "not a friend" : code == ERR_USER_NOT_FOUND ? "user not found" : "refused");
    }

    /** Applies op (answering a result code) to each id, answers the results and returns the ids it succeeded for. */
    private static List<String> each(List<String> ids, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback, Function<String, Integer> op) {
        List<String> done = new ArrayList<>();
        if (given(callback, ids)) {
            succeed(callback, map(ids, id -> {
                int code = op.apply(id);
                if (code == 0) {
                    done.add(id);
                }
                return result(id, code);
            }));
        }
        return done;
    }

    private void befriend(String owner, String id, String remark) {
        of(owner).friends.put(id, remark);
        List<V2TIMFriendInfo> added = infos(owner, Collections.singleton(id));
        event(owner, l -> l.onFriendListAdded(added));
    }

    private void unfriend(String owner, String id) {
        if (of(owner).friends.keySet().remove(id)) {
            event(owner, l -> l.onFriendListDeleted(Collections.singletonList(id)));
        }
    }

    private void request(String owner, String other, int type, V2TIMFriendAddApplication from) {
        of(owner).requests.removeIf(a -> a.userID.equals(other));
        V2TIMFriendApplication a = new V2TIMFriendApplication();
        a.userID = other;
        a.type = type;
        a.addWording = from.addWording;
        a.remark = from.friendRemark;
        a.addTime = V2TIMGroupManager.now();
        of(owner).requests.add(a);
        event(owner, l -> l.onFriendApplicationListAdded(Collections.singletonList(a)));
    }

    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        String self = me(), id = application != null ? application.userID : null;
        if (!ready(callback) || !ok(callback, !TextUtils.isEmpty(id) && !id.equals(self), ERR_INVALID_PARAMETERS, "invalid userID")
                || !ok(callback, users.containsKey(id), ERR_USER_NOT_FOUND, "user not found: " + id)) {
            return;
        }
        int allow = known(id).getAllowType();
        int code = of(self).blocked.contains(id) ? IN_SELF_BLACKLIST : of(id).blocked.contains(self) ? IN_PEER_BLACKLIST
                : of(self).friends.containsKey(id) || allow == 0 ? 0 : allow == 1 ? NEED_CONFIRM : DENY_ANY;
        succeed(callback, result(id, code));
        if (code == NEED_CONFIRM) {
            request(id, self, V2TIM_FRIEND_APPLICATION_COME_IN, application);
            request(self, id, V2TIM_FRIEND_APPLICATION_SEND_OUT, application);
        } else if (code == 0 && !of(self).friends.containsKey(id)) {
            befriend(self, id, application.friendRemark);
        }
    }

    /** Removes a request of me (and its copy on the other side), or answers false after failing callback. */
    private boolean take(V2TIMFriendApplication application, Object callback) {
        String self = me();
        if (!ready(callback) || !ok(callback, of(self).requests.remove(application), ERR_INVALID_PARAMETERS, "no such friend request")) {
            return false;
        }
        event(self, l -> l.onFriendApplicationListDeleted(Collections.singletonList(application.userID)));
        if (of(application.userID).requests.removeIf(b -> b.userID.equals(self))) {
            event(application.userID, l -> l.onFriendApplicationListDeleted(Collections.singletonList(self)));
        }
        return true;
    }

    /** responseType 1 adds them back (both ways); 0 only lets them have me as a friend. */
    public void acceptFriendApplication(V2TIMFriendApplication application, int responseType, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        if (ok(callback, application == null || application.type == V2TIM_FRIEND_APPLICATION_COME_IN,
                ERR_INVALID_PARAMETERS, "not a request to you") && take(application, callback)) {
            succeed(callback, result(application.userID, 0));
            befriend(application.userID, me(), application.remark);
            if (responseType == 1) {
                befriend(me(), application.userID, null);
            }
        }
    }

    public void refuseFriendApplication(V2TIMFriendApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        if (take(application, callback)) {
            succeed(callback, result(application.userID, 0));
        }
    }

    public void deleteFriendApplication(V2TIMFriendApplication application, V2TIMCallback callback) {
        if (take(application, callback)) {
            succeed(callback);
        }
    }

    public void setFriendApplicationRead(V2TIMCallback callback) {
        if (ready(callback)) {
            of(me()).requests.forEach(a -> a.read = true);
            succeed(callback);
            event(me(), V2TIMFriendshipListener::onFriendApplicationListRead);
        }
    }

    public void getFriendApplicationList(V2TIMValueCallback<V2TIMFriendApplicationResult> callback) {
        if (ready(callback)) {
            V2TIMFriendApplicationResult r = new V2TIMFriendApplicationResult();
            r.friendApplicationList = new ArrayList<>(of(me()).requests);
            r.unreadCount = (int) r.friendApplicationList.stream().filter(a -> !a.read && a.type == V2TIM_FRIEND_APPLICATION_COME_IN).count();
            succeed(callback, r);
        }
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        if (ready(callback)) {
            succeed(callback, infos(me(), of(me()).friends.keySet()));
        }
    }

    /** relation: 1 in my list, 2 I am in theirs, 3 both. */
    private static V2TIMFriendInfoResult infoResult(String id) {
        V2TIMFriendInfoResult r = new V2TIMFriendInfoResult();
        r.resultCode = users.containsKey(id) ? 0 : ERR_USER_NOT_FOUND;
        r.resultInfo = result(id, r.resultCode).resultInfo;
        r.relation = (of(me()).friends.containsKey(id) ? 1 : 0) | (of(id).friends.containsKey(me()) ? 2 : 0);
        r.friendInfo = infos(me(), Collections.singleton(id)).get(0);
        return r;
    }

    public void getFriendsInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        if (given(callback, userIDList)) {
            succeed(callback, map(userIDList, V2TIMFriendshipManager::infoResult));
        }
    }

    public void searchFriends(V2TIMFriendSearchParam param, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        if (given(callback, param != null ? param.keywordList : null)) {
            succeed(callback, map(of(me()).friends.keySet().stream().filter(id -> matches(param.keywordList, id, known(id).getNickName(), of(me()).friends.get(id)))
                    .collect(Collectors.toList()), V2TIMFriendshipManager::infoResult));
        }
    }

    public void setFriendInfo(V2TIMFriendInfo info, V2TIMCallback callback) {
        // Only the remark is saved. Any other friend fields the real SDK accepts are not kept in
        // this stub.
        if (ready(callback) && ok(callback, info != null && of(me()).friends.containsKey(info.userID), NOT_FRIEND, "not a friend")) {
            of(me()).friends.put(info.userID, info.friendRemark);
            succeed(callback);
            List<V2TIMFriendInfo> changed = infos(me(), Collections.singleton(info.userID));
            event(me(), l -> l.onFriendInfoChanged(changed));
        }
    }

    /** deleteType 1 removes them from my list, 2 both ways. */
    public void deleteFromFriendList(List<String> userIDList, int deleteType, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String self = me();
        for (String id : each(userIDList, callback, id -> of(self).friends.containsKey(id) ? 0 : NOT_FRIEND)) {
            unfriend(self, id);
            if (deleteType == 2) {
                unfriend(id, self);
            }
        }
    }

    /** checkType 1 tells whether they are in my list (resultType 1), 2 the whole relation. */
    public void checkFriend(List<String> userIDList, int checkType, V2TIMValueCallback<List<V2TIMFriendCheckResult>> callback) {
        if (given(callback, userIDList)) {
            succeed(callback, map(userIDList, id -> {
                V2TIMFriendInfoResult r = infoResult(id);
                V2TIMFriendCheckResult c = new V2TIMFriendCheckResult();
                c.userID = id;
                c.resultCode = r.resultCode;
                c.resultType = r.relation & (checkType == 1 ? 1 : 3);
                return c;
            }));
        }
    }

    /** Blocking ends the friendship both ways. */
    public void addToBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String self = me();
        List<String> done = each(userIDList, callback, id -> !users.containsKey(id) ? ERR_USER_NOT_FOUND : id.equals(self) || of(self).blocked.contains(id) ? ERR_INVALID_PARAMETERS : 0);
        for (String id : done) {
            of(self).blocked.add(id);
            unfriend(self, id);
            unfriend(id, self);
        }
        List<V2TIMFriendInfo> added = infos(self, done);
        event(done.isEmpty() ? null : self, l -> l.onBlackListAdd(added));
    }

    public void deleteFromBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String self = me();
        List<String> done = each(userIDList, callback, id -> of(self).blocked.remove(id) ? 0 : ERR_INVALID_PARAMETERS);
        event(done.isEmpty() ? null : self, l -> l.onBlackListDeleted(done));
    }

    public void getBlackList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        if (ready(callback)) {
            succeed(callback, infos(me(), of(me()).blocked));
        }
    }

    public void createFriendGroup(String groupName, List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        if (ready(callback) && ok(callback, !TextUtils.isEmpty(groupName) && !of(me()).groups.containsKey(groupName), ERR_INVALID_PARAMETERS, "name empty or taken")) {
            of(me()).groups.put(groupName, new ArrayList<>());
            if (userIDList == null || userIDList.isEmpty()) {
                succeed(callback, new ArrayList<>());
            } else {
                addFriendsToFriendGroup(groupName, userIDList, callback);
            }
        }
    }

    /** No names: every friend group. */
    public void getFriendGroups(List<String> groupNameList, V2TIMValueCallback<List<V2TIMFriendGroup>> callback) {
        if (ready(callback)) {
            succeed(callback, map(of(me()).groups.keySet().stream().filter(n -> groupNameList == null || groupNameList.isEmpty() || groupNameList.contains(n))
                    .collect(Collectors.toList()), name -> {
                        V2TIMFriendGroup g = new V2TIMFriendGroup();
                        g.name = name;
                        g.friendIDList = new ArrayList<>(of(me()).groups.get(name));
                        return g;
                    }));
        }
    }

    public void deleteFriendGroup(List<String> groupNameList, V2TIMCallback callback) {
        if (given(callback, groupNameList)) {
            of(me()).groups.keySet().removeAll(groupNameList);
            succeed(callback);
        }
    }

    public void renameFriendGroup(String oldName, String newName, V2TIMCallback callback) {
        Map<String, List<String>> groups = of(me()).groups;
        if (ready(callback) && ok(callback, groups.containsKey(oldName) && !TextUtils.isEmpty(newName) && !groups.containsKey(newName),
                ERR_INVALID_PARAMETERS, "no group " + oldName + " or name taken")) {
            groups.put(newName, groups.remove(oldName));
            succeed(callback);
        }
    }

    public void addFriendsToFriendGroup(String groupName, List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        List<String> group = of(me()).groups.get(groupName);
        if (ready(callback) && ok(callback, group != null, ERR_INVALID_PARAMETERS, "no friend group " + groupName)) {
            each(userIDList, callback, id -> of(me()).friends.containsKey(id) && (group.contains(id) || group.add(id)) ? 0 : NOT_FRIEND);
        }
    }

    public void deleteFriendsFromFriendGroup(String groupName, List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        List<String> group = of(me()).groups.get(groupName);
        if (ready(callback) && ok(callback, group != null, ERR_INVALID_PARAMETERS, "no friend group " + groupName)) {
            each(userIDList, callback, id -> group.remove(id) ? 0 : NOT_FRIEND);
        }
    }
}
