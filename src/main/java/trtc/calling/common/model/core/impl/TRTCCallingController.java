/*
 * Runs the call state for one logged-in user, shared by the IM listeners and the script bridge.
 * Outgoing calls go through internalCall, which picks a room, enters it and sends invitations;
 * incoming ones reach signalingListener, which records the invitation until accept or sendModel
 * answers it. A nonzero roomId marks a call ringing or running, and stopCall returns it to 0.
 * roomUserIds and invitingUserIds together decide through checkEnd when a call ends, and state
 * changes are reported through delegate.
 */
package trtc.calling.common.model.core.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tx.trtc.trtccalling.model.impl.base.TRTCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import im.bridge.core.CallConfig;
import trtc.calling.common.model.core.CallingFactory;

/**
 * One- and many-user calls: the invitation goes by IM signaling with the call's data as JSON
 * ({version, call_type, room_id, call_action}), the media by a TRTC room. Room and signaling
 * events reach delegateCallback as {type: event, ...}.
 */
public class TRTCCallingController extends CallingFactory {
    private static final String TAG = "TRTCCallingImpl";
    public static final int TYPE_AUDIO_CALL = 1;
    /**
     * call_action values carried in the signaling JSON; sendModel and sendGroupModel take the same
     * numbers as their action.
     */
    public static final int ACTION_DIALING = 1;
    public static final int ACTION_CANCEL = 2;
    public static final int ACTION_REJECT = 3;
    public static final int ACTION_BUSY = 6;
    public static final int ACTION_ACCEPT = 7;
    /** Seconds an invitation rings before it times out. */
    public static final int TIMEOUT = 30;
    /** The TRTC activities alive (turned the screen on), finished by screenOff. */
    public static Map<String, Activity> activityMap = new HashMap<>();

    public Context context;
    public int sdkAppId;
    public boolean isImInitialized;
    public String curUserId = "";
    public String curUserSig = "";
    public JSCallback delegateCallback;
    public JSCallback screenCallback;
    /**
     * Set when this user starts or accepts a call, before the room is entered; a ringing
     * invitation leaves it false, which is how ringing() and accept tell ringing from a running
     * call.
     */
    public boolean isOnCalling;
    public boolean isFrontCamera = true;
    /**
     * Empty for a one-to-one call; otherwise internalCall sends one invitation to this group
     * instead of one per user.
     */
    public String groupId = "";
    public String callerId = "";
    /** The invitation received last and its data (kept after the call; logout clears them). */
    public String sessionId = "";
    public String sessionData = "";
    /**
     * 0 means idle; while it is nonzero every new call invitation is rejected as busy.
     */
    public int roomId;
    public int callType;
    /**
     * Remote users now in the TRTC room, kept by roomListener; checkEnd ends the call once this
     * and invitingUserIds are both empty.
     */
    public final List<String> roomUserIds = new ArrayList<>();
    /**
     * Users invited but not yet in the room, not answered and not timed out.
     */
    public final List<String> invitingUserIds = new ArrayList<>();
    /** Invitations this user sent: invitation id by invitee, "" for the group's. */
    public final Map<String, String> callIds = new HashMap<>();
    public TRTCCloud trtcCloud;

    /**
     * Pairs alternate key, value after the type, and keys must be Strings; a trailing key without
     * a value is dropped because the loop needs i + 1 in range, e.g. ("onError", "code", -1,
     * "msg") gives {type: onError, code: -1}. Nothing is sent while delegateCallback is null.
     */
    public void delegate(String type, Object... keyValues) {
        JSONObject res = new JSONObject();
        res.put("type", type);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            res.put((String) keyValues[i], keyValues[i + 1]);
        }
        if (delegateCallback != null) {
            delegateCallback.invokeAndKeepAlive(res);
        }
    }

    /** Called by the TRTC activity once it is up: answers the pending screenOn. */
    public void screenUp() {
        // screenCallback is cleared after one answer, so a second screenUp without a new screenOn
        // sends nothing.
        if (screenCallback != null) {
            JSONObject res = new JSONObject();
            res.put("type", "screenOn");
            res.put("code", 0);
            screenCallback.invoke(res);
            screenCallback = null;
        }
    }

    public void afterLogin() {
        // Push settings are applied only when a token is set; a failure reaches the delegate as
        // onError.
        if (!TextUtils.isEmpty(token)) {
            V2TIMManager.getOfflinePushManager().setOfflinePushConfig(
                    new V2TIMOfflinePushConfig(businessId, token), report("setOfflinePushConfig", null));
        }
    }

    /** Starts a call (or, during one, invites more users): one invitation per user, or one to the group. */
    public void internalCall(List<String> userIds, int type, String groupId) {
        // Without a logged-in user the script gets onError -1 and no state changes.
        if (TextUtils.isEmpty(curUserId)) {
            delegate("onError", "code", -1, "msg", "not logged in");
            return;
        }
        // Only the first call sets up the room; calls made while a call runs keep its room, type
        // and group and only add invitees, so their type and groupId are not used.
        if (!isOnCalling) {
            callType = type;
            this.groupId = groupId == null ? "" : groupId;
            callerId = curUserId;
            // A room id preset in CallConfig is used once and reset to 0; otherwise
            // nextInt(Integer.MAX_VALUE - 1) + 1 gives 1 to Integer.MAX_VALUE - 1, never 0, which
            // would mean idle.
            int configured = CallConfig.getInstance().roomId;
            CallConfig.getInstance().roomId = 0;
            roomId = configured != 0 ? configured : new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
            isOnCalling = true;
            enterRoom();
        }
        List<String> invitees = new ArrayList<>();
        // groupCall hands over the script's list as it is: its items may be numbers.
        for (Object item : (List<?>) userIds) {
            // Each item is turned to text and skipped if it is this user, already invited, already
            // in the room, or repeated; e.g. [5, "5", self] yields ["5"].
            String id = String.valueOf(item);
            if (!id.equals(curUserId) && !invitingUserIds.contains(id) && !roomUserIds.contains(id) && !invitees.contains(id)) {
                invitees.add(id);
            }
        }
        invitingUserIds.addAll(invitees);
        // Runs after invitees are added: a first call whose list leaves nobody to invite ends at
        // once, leaving the room just entered and sending onCallEnd.
        checkEnd();
        String data = data(ACTION_DIALING);
        if (TextUtils.isEmpty(this.groupId)) {
            // One-to-one: each invitee gets an own invitation whose id is kept under that user, so
            // sendModel can cancel it alone; a failed invite removes only that user from
            // invitingUserIds.
            for (String id : invitees) {
                callIds.put(id, signaling().invite(id, data, false, null, TIMEOUT,
                        report("invite", Collections.singletonList(id))));
            }
        } else if (!invitees.isEmpty()) {
            callIds.put("", signaling().inviteInGroup(this.groupId, invitees, data, false, TIMEOUT,
                    report("inviteInGroup", invitees)));
        }
    }

    /** Accepts the invitation ringing and enters its room. */
    public void accept() {
        // Nothing to accept when no invitation rang (roomId 0) or a call already runs.
        if (roomId == 0 || isOnCalling) {
            return;
        }
        // The accept carries this user's call data with action 7, built from the room and type
        // taken from the invitation. The user list is empty but not null, so a failed accept still
        // runs checkEnd, which ends the call if nobody is in the room or invited.
        signaling().accept(sessionId, data(ACTION_ACCEPT), report("accept", new ArrayList<>()));
        isOnCalling = true;
        enterRoom();
    }

    /** Signals action to userId: 2 cancels the invitation sent to that user, 3 rejects the one ringing. */
    public void sendModel(String userId, int action) {
        // A reject is dropped once a call runs; a reject answers the ringing sessionId, while a
        // cancel takes the id this user sent to userId.
        if (action == ACTION_REJECT && isOnCalling) {
            return;
        }
        sendGroupModel(userId, action, action == ACTION_REJECT ? sessionId : null, null);
    }

    /** As sendModel; userId "" is the group's invitation; a null inviteId or data means the call's own. */
    public void sendGroupModel(String userId, int action, String inviteId, String data) {
        // An explicit inviteId wins over the one stored for userId; with neither, or while idle
        // (roomId 0), nothing is sent.
        String id = inviteId != null ? inviteId : callIds.get(userId);
        if (roomId == 0 || TextUtils.isEmpty(id)) {
            return;
        }
        String model = data != null ? data : data(action);
        // Only cancel and reject are sent; any other action is ignored.
        if (action == ACTION_CANCEL) {
            signaling().cancel(id, model, report("cancel", null));
        } else if (action == ACTION_REJECT) {
            signaling().reject(id, model, report("reject", null));
        }
    }

    /** Forgets the call (not the last invitation: sessionId and sessionData stay). */
    public void stopCall() {
        // Only resets fields and does not leave the TRTC room; ImInitListener and checkEnd call
        // exitRoom right after it.
        isOnCalling = false;
        roomId = 0;
        callType = 0;
        groupId = "";
        callerId = "";
        roomUserIds.clear();
        invitingUserIds.clear();
        callIds.clear();
    }

    public void exitRoom() {
        trtcCloud.stopLocalPreview();
        trtcCloud.stopLocalAudio();
        trtcCloud.exitRoom();
    }

    private void enterRoom() {
        // The listener is set before entering, so the enter result and remote user events reach
        // roomListener.
        trtcCloud.setListener(roomListener);
        trtcCloud.startLocalAudio();
        trtcCloud.enterRoom(new TRTCCloudDef.TRTCParams(sdkAppId, curUserId, curUserSig, roomId, "", ""),
                callType == TYPE_AUDIO_CALL ? TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL : TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    /** The call ends for everyone when nobody else is in the room or still invited. */
    private void checkEnd() {
        // Only a running call can end; while an invitation rings isOnCalling is false and nothing
        // happens.
        if (isOnCalling && roomUserIds.isEmpty() && invitingUserIds.isEmpty()) {
            stopCall();
            exitRoom();
            delegate("onCallEnd");
        }
    }

    /**
     * E.g. type 1, room 42, dialing gives an object with version 4, call_type 1, room_id 42 and
     * call_action 1.
     */
    private String data(int action) {
        JSONObject data = new JSONObject();
        data.put("version", 4);
        data.put("call_type", callType);
        data.put("room_id", roomId);
        data.put("call_action", action);
        return data.toJSONString();
    }

    /** The call data of a signal, or null when the signal is not a call's. */
    private static JSONObject parse(String data) {
        // Malformed JSON, a non-object, or an object without call_action all give null, so
        // listeners ignore signaling that is not a call's.
        try {
            JSONObject model = JSON.parseObject(data);
            return model != null && model.containsKey("call_action") ? model : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static V2TIMSignalingManager signaling() {
        return V2TIMManager.getSignalingManager();
    }

    /** Logs the result; an error reaches the delegate, and users not reached are no longer invited. */
    private V2TIMCallback report(String what, List<String> users) {
        // With users null a failure is only logged and reported; otherwise those users stop being
        // invited and checkEnd runs, e.g. the only invitee of a new call failing ends the call
        // with onCallEnd.
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                TRTCLogger.d(TAG, what + " success");
            }

            @Override
            public void onError(int code, String desc) {
                TRTCLogger.e(TAG, what + " fail, code:" + code + " msg:" + desc);
                delegate("onError", "code", code, "msg", desc);
                if (users != null) {
                    invitingUserIds.removeAll(users);
                    checkEnd();
                }
            }
        };
    }

    private boolean ringing(String inviteId) {
        // An invitation rings when a room is recorded, no call runs and its id is the last one
        // received.
        return roomId != 0 && !isOnCalling && inviteId.equals(sessionId);
    }

    /** Whether an answer to inviteId concerns this call: an invitation sent, or the group one joined. */
    private boolean ours(String inviteId, String userId) {
        // Answers by this user are skipped. After accepting a group invitation, sessionId is that
        // invitation, so other invitees' answers to it count for this call too.
        return !userId.equals(curUserId) && (callIds.containsValue(inviteId) || isOnCalling && inviteId.equals(sessionId));
    }

    public final V2TIMSignalingListener signalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            JSONObject model = parse(data);
            // Invitations without call data, or that do not name this user, are ignored.
            if (model == null || !inviteeList.contains(curUserId)) {
                return;
            }
            // Busy while a call rings or runs: the invitation's own data goes back with action 6,
            // which the caller's onInviteeRejected reports as onLineBusy.
            if (roomId != 0) {
                model.put("call_action", ACTION_BUSY);
                signaling().reject(inviteID, model.toJSONString(), report("reject", null));
                return;
            }
            // sessionId and sessionData change only for an invitation that is taken, not for one
            // rejected as busy.
            sessionId = inviteID;
            sessionData = data;
            callerId = inviter;
            groupId = groupID == null ? "" : groupID;
            roomId = model.getIntValue("room_id");
            callType = model.getIntValue("call_type");
            // The other invitees start as invited, so after accepting, a group call stays open
            // while any of them may still join.
            for (String id : inviteeList) {
                if (!id.equals(curUserId)) {
                    invitingUserIds.add(id);
                }
            }
            delegate("onInvited", "sponsor", inviter, "userIdList", inviteeList, "isFromGroup", !groupId.isEmpty(), "callType", callType);
        }

        @Override
        public void onInviteeAccepted(String inviteID, String invitee, String data) {
            if (ours(inviteID, invitee)) {
                invitingUserIds.remove(invitee);
                delegate("onUserAccept", "userId", invitee);
            }
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            if (ours(inviteID, invitee)) {
                invitingUserIds.remove(invitee);
                JSONObject model = parse(data);
                delegate(model != null && model.getIntValue("call_action") == ACTION_BUSY ? "onLineBusy" : "onReject", "userId", invitee);
                // A reject by the last invitee ends the call when nobody is in the room.
                checkEnd();
            }
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            // Only the ringing invitation reacts; stopCall is enough because the room is entered
            // only on accept.
            if (ringing(inviteID)) {
                stopCall();
                delegate("onCallingCancel", "userId", inviter);
            }
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            // Callee side: the invitation ringing here timed out. Caller side: one this user sent
            // timed out, e.g. inviteeList [u1, u2] gives two onNoResp events, then checkEnd.
            if (ringing(inviteID)) {
                stopCall();
                delegate("onCallingTimeout");
            } else if (callIds.containsValue(inviteID)) {
                for (String id : inviteeList) {
                    invitingUserIds.remove(id);
                    delegate("onNoResp", "userId", id);
                }
                checkEnd();
            }
        }
    };

    private final TRTCCloudListener roomListener = new TRTCCloudListener() {
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            delegate("onError", "code", errCode, "msg", errMsg);
        }

        @Override
        public void onEnterRoom(long result) {
            // A negative result means the room was not entered; the call state is reset.
            if (result < 0) {
                stopCall();
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // Duplicates are not added, and a user who enters stops counting as invited.
            if (!roomUserIds.contains(userId)) {
                roomUserIds.add(userId);
            }
            invitingUserIds.remove(userId);
            delegate("onUserEnter", "userId", userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // The last remote user to leave, with nobody still invited, ends the call through
            // checkEnd.
            roomUserIds.remove(userId);
            invitingUserIds.remove(userId);
            delegate("onUserLeave", "userId", userId);
            checkEnd();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            delegate("onUserVideoAvailable", "userId", userId, "available", available);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            delegate("onUserAudioAvailable", "userId", userId, "available", available);
        }
    };
}
