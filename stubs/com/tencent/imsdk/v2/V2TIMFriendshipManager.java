// Stand-in for the IM SDK (see V2TIMManager): each user's friends (with remarks), friend groups, friend
// requests and black list in the shared store. Adding a user whose profile's allowType is 1 makes a
// request for them to answer (2: nobody may add them); events go to the user concerned.
package com.tencent.imsdk.v2;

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
    /** Per user: friend id to remark; friend group name to ids; requests to and from them; black list. */
    static final Map<String, Map<String, String>> friends = new HashMap<>();
    static final Map<String, Map<String, List<String>>> friendGroups = new HashMap<>();
    static final Map<String, List<V2TIMFriendApplication>> requests = new HashMap<>();
    static final Map<String, List<String>> blackLists = new HashMap<>();
    private final List<V2TIMFriendshipListener> listeners = new CopyOnWriteArrayList<>();

    private static Map<String, String> friends(String user) {
        return friends.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private static Map<String, List<String>> groups(String user) {
        return friendGroups.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private static List<V2TIMFriendApplication> requests(String user) {
        return requests.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private static List<String> blocked(String user) {
        return blackLists.computeIfAbsent(user, k -> new ArrayList<>());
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
            f.friendRemark = friends(owner).get(id);
            f.userProfile = known(id);
            f.friendGroups = groups(owner).keySet().stream().filter(name -> groups(owner).get(name).contains(id)).collect(Collectors.toList());
            return f;
        });
    }

    private static V2TIMFriendOperationResult result(String id, int code) {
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
        friends(owner).put(id, remark);
        List<V2TIMFriendInfo> added = infos(owner, Collections.singleton(id));
        event(owner, l -> l.onFriendListAdded(added));
    }

    private void unfriend(String owner, String id) {
        if (friends(owner).containsKey(id)) {
            friends(owner).remove(id);
            event(owner, l -> l.onFriendListDeleted(Collections.singletonList(id)));
        }
    }

    private void request(String owner, String other, int type, V2TIMFriendAddApplication from) {
        requests(owner).removeIf(a -> a.userID.equals(other));
        V2TIMFriendApplication a = new V2TIMFriendApplication();
        a.userID = other;
        a.type = type;
        a.addWording = from.addWording;
        a.remark = from.friendRemark;
        a.addTime = V2TIMGroupManager.now();
        requests(owner).add(a);
        event(owner, l -> l.onFriendApplicationListAdded(Collections.singletonList(a)));
    }

    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        String self = me(), id = application != null ? application.userID : null;
        if (!ready(callback) || !ok(callback, !TextUtils.isEmpty(id) && !id.equals(self), ERR_INVALID_PARAMETERS, "invalid userID")
                || !ok(callback, users.containsKey(id), ERR_USER_NOT_FOUND, "user not found: " + id)) {
            return;
        }
        int allow = known(id).getAllowType();
        int code = blocked(self).contains(id) ? IN_SELF_BLACKLIST : blocked(id).contains(self) ? IN_PEER_BLACKLIST
                : friends(self).containsKey(id) || allow == 0 ? 0 : allow == 1 ? NEED_CONFIRM : DENY_ANY;
        succeed(callback, result(id, code));
        if (code == NEED_CONFIRM) {
            request(id, self, V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN, application);
            request(self, id, V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_SEND_OUT, application);
        } else if (code == 0 && !friends(self).containsKey(id)) {
            befriend(self, id, application.friendRemark);
        }
    }

    /** Removes a request of me (and its copy on the other side), or answers null after failing callback. */
    private V2TIMFriendApplication take(V2TIMFriendApplication application, Object callback) {
        String self = me();
        if (!ready(callback) || !ok(callback, requests(self).remove(application), ERR_INVALID_PARAMETERS, "no such friend request")) {
            return null;
        }
        event(self, l -> l.onFriendApplicationListDeleted(Collections.singletonList(application.userID)));
        if (requests(application.userID).removeIf(b -> b.userID.equals(self))) {
            event(application.userID, l -> l.onFriendApplicationListDeleted(Collections.singletonList(self)));
        }
        return application;
    }

    /** responseType 1 adds them back (both ways); 0 only lets them have me as a friend. */
    public void acceptFriendApplication(V2TIMFriendApplication application, int responseType, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        if (ok(callback, application == null || application.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN,
                ERR_INVALID_PARAMETERS, "not a request to you") && take(application, callback) != null) {
            succeed(callback, result(application.userID, 0));
            befriend(application.userID, me(), application.remark);
            if (responseType == 1) {
                befriend(me(), application.userID, null);
            }
        }
    }

    public void refuseFriendApplication(V2TIMFriendApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        if (take(application, callback) != null) {
            succeed(callback, result(application.userID, 0));
        }
    }

    public void deleteFriendApplication(V2TIMFriendApplication application, V2TIMCallback callback) {
        if (take(application, callback) != null) {
            succeed(callback);
        }
    }

    public void setFriendApplicationRead(V2TIMCallback callback) {
        if (ready(callback)) {
            requests(me()).forEach(a -> a.read = true);
            succeed(callback);
            event(me(), V2TIMFriendshipListener::onFriendApplicationListRead);
        }
    }

    public void getFriendApplicationList(V2TIMValueCallback<V2TIMFriendApplicationResult> callback) {
        if (ready(callback)) {
            V2TIMFriendApplicationResult r = new V2TIMFriendApplicationResult();
            r.friendApplicationList = new ArrayList<>(requests(me()));
            r.unreadCount = (int) r.friendApplicationList.stream().filter(a -> !a.read && a.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN).count();
            succeed(callback, r);
        }
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        if (ready(callback)) {
            succeed(callback, infos(me(), friends(me()).keySet()));
        }
    }

    /** relation: 1 in my list, 2 I am in theirs, 3 both. */
    private static V2TIMFriendInfoResult infoResult(String id) {
        V2TIMFriendInfoResult r = new V2TIMFriendInfoResult();
        r.resultCode = users.containsKey(id) ? 0 : ERR_USER_NOT_FOUND;
        r.resultInfo = result(id, r.resultCode).resultInfo;
        r.relation = (friends(me()).containsKey(id) ? 1 : 0) | (friends(id).containsKey(me()) ? 2 : 0);
        r.friendInfo = infos(me(), Collections.singleton(id)).get(0);
        return r;
    }

    public void getFriendsInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        if (given(callback, userIDList)) {
            succeed(callback, map(userIDList, V2TIMFriendshipManager::infoResult));
        }
    }

    /** Matches a keyword in a friend's id, nickname or remark. */
    public void searchFriends(V2TIMFriendSearchParam param, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        if (given(callback, param != null ? param.keywordList : null)) {
            succeed(callback, map(friends(me()).keySet().stream().filter(id -> matches(param.keywordList, id, known(id).getNickName(), friends(me()).get(id)))
                    .collect(Collectors.toList()), V2TIMFriendshipManager::infoResult));
        }
    }

    public void setFriendInfo(V2TIMFriendInfo info, V2TIMCallback callback) {
        if (ready(callback) && ok(callback, info != null && friends(me()).containsKey(info.userID), NOT_FRIEND, "not a friend")) {
            friends(me()).put(info.userID, info.friendRemark);
            succeed(callback);
            List<V2TIMFriendInfo> changed = infos(me(), Collections.singleton(info.userID));
            event(me(), l -> l.onFriendInfoChanged(changed));
        }
    }

    /** deleteType 1 removes them from my list, 2 both ways. */
    public void deleteFromFriendList(List<String> userIDList, int deleteType, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String self = me();
        for (String id : each(userIDList, callback, id -> friends(self).containsKey(id) ? 0 : NOT_FRIEND)) {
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
        List<String> done = each(userIDList, callback, id -> !users.containsKey(id) ? ERR_USER_NOT_FOUND : id.equals(self) || blocked(self).contains(id) ? ERR_INVALID_PARAMETERS : 0);
        for (String id : done) {
            blocked(self).add(id);
            unfriend(self, id);
            unfriend(id, self);
        }
        List<V2TIMFriendInfo> added = infos(self, done);
        event(done.isEmpty() ? null : self, l -> l.onBlackListAdd(added));
    }

    public void deleteFromBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String self = me();
        List<String> done = each(userIDList, callback, id -> blocked(self).remove(id) ? 0 : ERR_INVALID_PARAMETERS);
        event(done.isEmpty() ? null : self, l -> l.onBlackListDeleted(done));
    }

    public void getBlackList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        if (ready(callback)) {
            succeed(callback, infos(me(), blocked(me())));
        }
    }

    public void createFriendGroup(String groupName, List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        if (ready(callback) && ok(callback, !TextUtils.isEmpty(groupName) && !groups(me()).containsKey(groupName), ERR_INVALID_PARAMETERS, "name empty or taken")) {
            groups(me()).put(groupName, new ArrayList<>());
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
            succeed(callback, map(groups(me()).keySet().stream().filter(n -> groupNameList == null || groupNameList.isEmpty() || groupNameList.contains(n))
                    .collect(Collectors.toList()), name -> {
                        V2TIMFriendGroup g = new V2TIMFriendGroup();
                        g.name = name;
                        g.friendIDList = new ArrayList<>(groups(me()).get(name));
                        return g;
                    }));
        }
    }

    public void deleteFriendGroup(List<String> groupNameList, V2TIMCallback callback) {
        if (given(callback, groupNameList)) {
            groups(me()).keySet().removeAll(groupNameList);
            succeed(callback);
        }
    }

    public void renameFriendGroup(String oldName, String newName, V2TIMCallback callback) {
        Map<String, List<String>> groups = groups(me());
        if (ready(callback) && ok(callback, groups.containsKey(oldName) && !TextUtils.isEmpty(newName) && !groups.containsKey(newName),
                ERR_INVALID_PARAMETERS, "no group " + oldName + " or name taken")) {
            groups.put(newName, groups.remove(oldName));
            succeed(callback);
        }
    }

    public void addFriendsToFriendGroup(String groupName, List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        List<String> group = groups(me()).get(groupName);
        if (ready(callback) && ok(callback, group != null, ERR_INVALID_PARAMETERS, "no friend group " + groupName)) {
            each(userIDList, callback, id -> friends(me()).containsKey(id) && (group.contains(id) || group.add(id)) ? 0 : NOT_FRIEND);
        }
    }

    public void deleteFriendsFromFriendGroup(String groupName, List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        List<String> group = groups(me()).get(groupName);
        if (ready(callback) && ok(callback, group != null, ERR_INVALID_PARAMETERS, "no friend group " + groupName)) {
            each(userIDList, callback, id -> group.remove(id) ? 0 : NOT_FRIEND);
        }
    }
}
