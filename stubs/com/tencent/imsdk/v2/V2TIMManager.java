// Stand-in for the IM SDK (com.tencent.imsdk.v2), which needs the vendor's cloud: a small working
// replacement. One in-process store is shared by every login; what one call stores, the calls that
// read it see. Events reach the registered listeners when they concern the user logged in, and
// callbacks are posted to the main thread as the real SDK does.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public class V2TIMManager {
    public static final int ERR_INVALID_PARAMETERS = 6017;
    public static final int ERR_SDK_NOT_INITIALIZED = 6013;
    public static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    public static final int ERR_USER_SIG_INVALID = 70003;
    public static final int ERR_USER_NOT_FOUND = 70107;
    public static final int ERR_GROUP_NOT_FOUND = 10010;
    public static final int ERR_NO_PERMISSION = 10007;
    public static final int ERR_MESSAGE_NOT_FOUND = 6011;
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    private static final V2TIMManager sInstance = new V2TIMManager();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    static Context appContext;
    static int sdkAppId;
    static boolean initialized;
    static String loginUser;
    private static String actingUser;
    /** Every user known to the store (logged in or played once), with their profile. */
    static final Map<String, V2TIMUserFullInfo> users = new HashMap<>();
    final List<V2TIMSDKListener> sdkListeners = new CopyOnWriteArrayList<>();

    public static V2TIMManager getInstance() {
        return sInstance;
    }

    /**
     * The config argument is ignored here, while the SDK uses it for the log level and log
     * listener; the connection events below are posted at once, with no server contacted.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        if (context == null || sdkAppID <= 0) {
            return false;
        }
        appContext = context.getApplicationContext();
        sdkAppId = sdkAppID;
        initialized = true;
        for (V2TIMSDKListener l : sdkListeners) {
            post(() -> { l.onConnecting(); l.onConnectSuccess(); });
        }
        return true;
    }

    /** The older form: listener hears the connection events (as addIMSDKListener). */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        addListener(sdkListeners, listener);
        return initSDK(context, sdkAppID, config);
    }

    public void unInitSDK() {
        initialized = false;
        loginUser = null;
    }

    /**
     * A fixed string, where the SDK reports the version of the library actually linked.
     */
    public String getVersion() {
        return "6.9.3557-standin";
    }

    public void addIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.add(listener);
    }

    public void removeIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.remove(listener);
    }

    /** Checks the sig as the servers do: its identifier and app id must be the caller's. */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            fail(callback, ERR_SDK_NOT_INITIALIZED, "sdk not init");
            return;
        }
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID or userSig is empty");
            return;
        }
        // Only TLS.identifier, TLS.sdkappid and a non-empty TLS.sig are checked on the device; the
        // SDK instead sends the sig to its servers, which also verify the signature itself.
        try {
            byte[] packed = Base64.decode(userSig.replace('*', '+').replace('-', '/').replace('_', '='), Base64.DEFAULT);
            JSONObject sig = new JSONObject(new String(new InflaterInputStream(new ByteArrayInputStream(packed)).readAllBytes(), "UTF-8"));
            if (!userID.equals(sig.getString("TLS.identifier")) || sig.getLong("TLS.sdkappid") != sdkAppId
                    || sig.getString("TLS.sig").isEmpty()) {
                fail(callback, ERR_USER_SIG_INVALID, "userSig does not match userID or sdkAppID");
                return;
            }
        } catch (Exception e) {
            fail(callback, ERR_USER_SIG_INVALID, "userSig is invalid");
            return;
        }
        loginUser = userID;
        known(userID);
        succeed(callback);
    }

    public void logout(V2TIMCallback callback) {
        if (loginUser == null) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        loginUser = null;
        succeed(callback);
    }

    public String getLoginUser() {
        return loginUser;
    }

    public int getLoginStatus() {
        return loginUser != null ? V2TIM_STATUS_LOGINED : V2TIM_STATUS_LOGOUT;
    }

    /** For tests: the calls inside action act as userId (who becomes known), while listeners stay the app's. */
    public static void asUser(String userId, Runnable action) {
        String previous = actingUser;
        actingUser = userId;
        known(userId);
        try {
            action.run();
        } finally {
            actingUser = previous;
        }
    }

    /** The user the current call acts as. */
    static String me() {
        return actingUser != null ? actingUser : loginUser;
    }

    /** Whether events for userId reach this app's listeners. */
    static boolean listening(String userId) {
        return userId != null && userId.equals(loginUser);
    }

    static V2TIMUserFullInfo known(String userId) {
        return users.computeIfAbsent(userId, id -> {
            V2TIMUserFullInfo info = new V2TIMUserFullInfo();
            info.userID = id;
            return info;
        });
    }

    /** Adds listener once. */
    static <T> void addListener(List<T> listeners, T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Posts a callback: it runs as the user who made the call. */
    static void post(Runnable runnable) {
        run(actingUser, runnable);
    }

    /** Posts an event for this app's listeners: it runs as the user logged in, whoever made the call. */
    static void event(Runnable runnable) {
        run(null, runnable);
    }

    private static void run(String acting, Runnable runnable) {
        handler.post(() -> {
            String previous = actingUser;
            actingUser = acting;
            try {
                runnable.run();
            } finally {
                actingUser = previous;
            }
        });
    }

    /** Fails callback (a V2TIMCallback or V2TIMValueCallback) unless the SDK is ready for a call. */
    static boolean ready(Object callback) {
        if (!initialized) {
            fail(callback, ERR_SDK_NOT_INITIALIZED, "sdk not init");
            return false;
        }
        if (me() == null) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return false;
        }
        return true;
    }

    static void fail(Object callback, int code, String desc) {
        post(() -> {
            if (callback instanceof V2TIMCallback) {
                ((V2TIMCallback) callback).onError(code, desc);
            } else if (callback instanceof V2TIMValueCallback) {
                ((V2TIMValueCallback<?>) callback).onError(code, desc);
            } else if (callback instanceof V2TIMCompleteCallback) {
                ((V2TIMCompleteCallback<?>) callback).onComplete(code, desc, null);
            }
        });
    }

    static void succeed(V2TIMCallback callback) {
        post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    static <T> void succeed(V2TIMValueCallback<T> callback, T value) {
        post(() -> {
            if (callback != null) {
                callback.onSuccess(value);
            }
        });
    }

    // ---- messages, profiles and the managers' accessors ----
    final List<V2TIMSimpleMsgListener> simpleListeners = new CopyOnWriteArrayList<>();

    public static V2TIMMessageManager getMessageManager() {
        return V2TIMMessageManager.instance;
    }

    public static V2TIMConversationManager getConversationManager() {
        return V2TIMConversationManager.instance;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return V2TIMOfflinePushManager.instance;
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        addListener(simpleListeners, listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        simpleListeners.remove(listener);
    }

    public String sendC2CTextMessage(String text, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return getMessageManager().send(getMessageManager().createTextMessage(text), userID, null, 0, false, callback);
    }

    public String sendC2CCustomMessage(byte[] customData, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return getMessageManager().send(getMessageManager().createCustomMessage(customData, null, null), userID, null, 0, false, callback);
    }

    public String sendGroupTextMessage(String text, String groupID, int priority, V2TIMValueCallback<V2TIMMessage> callback) {
        return getMessageManager().send(getMessageManager().createTextMessage(text), null, groupID, priority, false, callback);
    }

    public String sendGroupCustomMessage(byte[] customData, String groupID, int priority, V2TIMValueCallback<V2TIMMessage> callback) {
        return getMessageManager().send(getMessageManager().createCustomMessage(customData, null, null), null, groupID, priority, false, callback);
    }

    /** Tells the simple listeners of a text or custom message that reached owner. */
    static void received(String owner, V2TIMMessage m) {
        V2TIMTextElem text = m.getTextElem();
        V2TIMCustomElem custom = m.getCustomElem();
        if (!listening(owner) || text == null && custom == null) {
            return;
        }
        V2TIMUserInfo user = known(m.sender);
        V2TIMGroupMemberInfo member = new V2TIMGroupMemberInfo();
        member.userID = m.sender;
        member.nickName = m.nickName;
        member.faceUrl = m.faceUrl;
        for (V2TIMSimpleMsgListener l : sInstance.simpleListeners) {
            event(() -> {
                if (m.groupID == null && text != null) {
                    l.onRecvC2CTextMessage(m.msgID, user, text.text);
                } else if (m.groupID == null) {
                    l.onRecvC2CCustomMessage(m.msgID, user, custom.data);
                } else if (text != null) {
                    l.onRecvGroupTextMessage(m.msgID, m.groupID, member, text.text);
                } else {
                    l.onRecvGroupCustomMessage(m.msgID, m.groupID, member, custom.data);
                }
            });
        }
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        if (knownUsers(userIDList, callback)) {
            List<V2TIMUserFullInfo> list = new ArrayList<>();
            userIDList.forEach(id -> list.add(users.get(id)));
            succeed(callback, list);
        }
    }

    /** Changes the fields that info sets; the SDK listeners hear the new profile. */
    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        if (!ready(callback)) {
            return;
        }
        if (info == null) {
            fail(callback, ERR_INVALID_PARAMETERS, "info is null");
            return;
        }
        V2TIMUserFullInfo self = known(me());
        self.merge(info);
        succeed(callback);
        if (listening(self.userID)) {
            for (V2TIMSDKListener l : sdkListeners) {
                event(() -> l.onSelfInfoUpdated(self));
            }
        }
    }

    // ---- groups and user status ----
    public static final int ERR_GROUP_ID_IN_USE = 10025;
    public static final int ERR_ALREADY_GROUP_MEMBER = 10013;
    public static final int ERR_SDK_SIGNALING_INVALID_INVITE_ID = 8010;
    public static final int ERR_SDK_SIGNALING_NO_PERMISSION = 8011;
    private static final V2TIMGroupManager groupManager = new V2TIMGroupManager();
    private static final V2TIMFriendshipManager friendshipManager = new V2TIMFriendshipManager();
    private static final V2TIMSignalingManager signalingManager = new V2TIMSignalingManager();
    static final List<V2TIMGroupListener> groupListeners = new CopyOnWriteArrayList<>();
    static final Map<String, String> customStatus = new HashMap<>();
    /** Who hears each user's status changes. */
    static final Map<String, java.util.Set<String>> subscribers = new HashMap<>();

    public static V2TIMGroupManager getGroupManager() {
        return groupManager;
    }

    public static V2TIMFriendshipManager getFriendshipManager() {
        return friendshipManager;
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return signalingManager;
    }

    /** Fails callback unless condition holds; answers condition. */
    static boolean ok(Object callback, boolean condition, int code, String desc) {
        if (!condition) {
            fail(callback, code, desc);
        }
        return condition;
    }

    static <T, R> List<R> map(java.util.Collection<T> items, java.util.function.Function<T, R> f) {
        return items.stream().map(f).collect(java.util.stream.Collectors.toList());
    }

    /** False after failing callback unless the SDK is ready and list has items. */
    static boolean given(Object callback, List<?> list) {
        return ready(callback) && ok(callback, list != null && !list.isEmpty(), ERR_INVALID_PARAMETERS, "empty list");
    }

    /** Whether a value contains a keyword, ignoring case. */
    static boolean matches(List<String> keywords, String... values) {
        return keywords.stream().anyMatch(k -> java.util.stream.Stream.of(values).anyMatch(v -> v != null && v.toLowerCase().contains(String.valueOf(k).toLowerCase())));
    }

    /** Posts event to each of listeners when the event concerns the user logged in (one of audience). */
    static <L> void tell(java.util.Collection<String> audience, List<L> listeners, java.util.function.Consumer<L> event) {
        if (audience.stream().anyMatch(V2TIMManager::listening)) {
            for (L l : listeners) {
                event(() -> event.accept(l));
            }
        }
    }

    public void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        info.groupType = groupType;
        info.groupID = groupID;
        info.groupName = groupName;
        groupManager.createGroup(info, null, callback);
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        groupManager.join(groupID, message, callback);
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        groupManager.quit(groupID, callback);
    }

    public void dismissGroup(String groupID, V2TIMCallback callback) {
        groupManager.dismiss(groupID, callback);
    }

    public void addGroupListener(V2TIMGroupListener listener) {
        groupListeners.add(listener);
    }

    public void removeGroupListener(V2TIMGroupListener listener) {
        groupListeners.remove(listener);
    }

    /** False after failing callback unless the SDK is ready and userIDList names known users. */
    static boolean knownUsers(List<String> userIDList, Object callback) {
        return given(callback, userIDList) && ok(callback, users.keySet().containsAll(userIDList), ERR_USER_NOT_FOUND, "unknown user in " + userIDList);
    }

    private static V2TIMUserStatus status(String userId) {
        V2TIMUserStatus s = new V2TIMUserStatus();
        s.userID = userId;
        // Any user other than the one logged in gets 2 (offline) here, where the SDK can also
        // answer 3 for a user who has never logged in.
        s.statusType = userId.equals(loginUser) ? 1 : 2;
        s.customStatus = customStatus.get(userId);
        return s;
    }

    public void getUserStatus(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserStatus>> callback) {
        if (knownUsers(userIDList, callback)) {
            succeed(callback, map(userIDList, V2TIMManager::status));
        }
    }

    public void setSelfStatus(V2TIMUserStatus status, V2TIMCallback callback) {
        if (ready(callback)) {
            String self = me();
            customStatus.put(self, status != null ? status.customStatus : null);
            succeed(callback);
            List<String> audience = new ArrayList<>(subscribers.getOrDefault(self, new java.util.HashSet<>()));
            audience.add(self);
            List<V2TIMUserStatus> changed = java.util.Collections.singletonList(status(self));
            tell(audience, sdkListeners, l -> l.onUserStatusChanged(changed));
        }
    }

    public void subscribeUserStatus(List<String> userIDList, V2TIMCallback callback) {
        if (knownUsers(userIDList, callback)) {
            for (String id : userIDList) {
                subscribers.computeIfAbsent(id, k -> new java.util.HashSet<>()).add(me());
            }
            succeed(callback);
        }
    }

    /** An empty list ends every subscription of the caller. */
    public void unsubscribeUserStatus(List<String> userIDList, V2TIMCallback callback) {
        if (ready(callback)) {
            subscribers.forEach((id, set) -> {
                if (userIDList == null || userIDList.isEmpty() || userIDList.contains(id)) {
                    set.remove(me());
                }
            });
            succeed(callback);
        }
    }
}
