/*
 * Exposes a karaoke voice room to Weex JavaScript. Methods that take a fastjson object read their
 * arguments from it, falling back to a fixed default when a key is absent, then act on the room
 * object returned by KaraokeRoom.get for the instance's context. Most actions are wrapped in a
 * task and handed to room.execute. The task's callback turns its code and message into a JSON
 * object tagged with a "type" string naming the call, and that object is sent back through the
 * JSCallback when one is given. Music playback and invitations are handled inline instead: the
 * music methods drive the room's audio effect manager on two fixed track ids, and sendInvitation
 * builds signalling data and calls the signalling manager itself, keeping the returned invite id
 * in a field.
 */
package com.tx.trtc;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.basic.log.TXCLog;

import java.util.ArrayList;
import java.util.List;

import im.bridge.core.UserSigGenerator;
import karaoke.sdk.support.trtc.room.ActionCallback;
import karaoke.sdk.support.trtc.room.KaraokeRoom;
import karaoke.sdk.support.trtc.room.RoomInfo;
import karaoke.sdk.support.trtc.room.RoomInfoListCallback;
import karaoke.sdk.support.trtc.room.RoomParam;
import karaoke.sdk.support.trtc.room.UserInfo;
import karaoke.sdk.support.trtc.room.UserInfoListCallback;
import karaoke.sdk.support.trtc.room.impl.AcceptInvitationTask;
import karaoke.sdk.support.trtc.room.impl.CancelInvitationTask;
import karaoke.sdk.support.trtc.room.impl.CloseSeatTask;
import karaoke.sdk.support.trtc.room.impl.CreateRoomTask;
import karaoke.sdk.support.trtc.room.impl.DestroyRoomTask;
import karaoke.sdk.support.trtc.room.impl.EnterRoomTask;
import karaoke.sdk.support.trtc.room.impl.EnterSeatTask;
import karaoke.sdk.support.trtc.room.impl.ExitRoomTask;
import karaoke.sdk.support.trtc.room.impl.GetRoomInfoListTask;
import karaoke.sdk.support.trtc.room.impl.GetUserInfoListTask;
import karaoke.sdk.support.trtc.room.impl.KaraokeRoomImpl;
import karaoke.sdk.support.trtc.room.impl.KickSeatTask;
import karaoke.sdk.support.trtc.room.impl.LeaveSeatTask;
import karaoke.sdk.support.trtc.room.impl.LoginTask;
import karaoke.sdk.support.trtc.room.impl.LogoutTask;
import karaoke.sdk.support.trtc.room.impl.MusicStoppedTask;
import karaoke.sdk.support.trtc.room.impl.MuteAllRemoteAudioTask;
import karaoke.sdk.support.trtc.room.impl.MuteLocalAudioTask;
import karaoke.sdk.support.trtc.room.impl.MuteRemoteAudioTask;
import karaoke.sdk.support.trtc.room.impl.MuteSeatTask;
import karaoke.sdk.support.trtc.room.impl.PickSeatTask;
import karaoke.sdk.support.trtc.room.impl.RejectInvitationTask;
import karaoke.sdk.support.trtc.room.impl.SendInvitationCallback;
import karaoke.sdk.support.trtc.room.impl.SendRoomCustomMsgTask;
import karaoke.sdk.support.trtc.room.impl.SendRoomTextMsgTask;
import karaoke.sdk.support.trtc.room.impl.SetAudioCaptureVolumeTask;
import karaoke.sdk.support.trtc.room.impl.SetAudioPlayoutVolumeTask;
import karaoke.sdk.support.trtc.room.impl.SetAudioQualityTask;
import karaoke.sdk.support.trtc.room.impl.SetSelfProfileTask;
import karaoke.sdk.support.trtc.room.impl.SetSpeakerTask;
import karaoke.sdk.support.trtc.room.impl.StartMicrophoneTask;
import karaoke.sdk.support.trtc.room.impl.StopMicrophoneTask;
import karaoke.sdk.support.trtc.room.impl.service.signaling.InviteCallback;
import karaoke.sdk.support.trtc.room.impl.service.signaling.RoomService;
import karaoke.sdk.support.trtc.room.impl.service.signaling.SignallingData;

/**
 * Every JS method is marked uiThread = true, so Weex dispatches these calls on the main thread.
 * The room is looked up again on every call rather than cached in a field, so each call acts on
 * whatever KaraokeRoom.get returns at that moment.
 */
public class TRTCKaraokeModule extends WXSDKEngine.DestroyableModule {

    @JSMethod(uiThread = true)
    public void acceptInvitation(JSONObject object, final JSCallback jsCallback) {
        // Absent keys keep these defaults, so a call without "inviteId" still runs the task, with
        // an empty id. The other methods follow the same pattern, using -1 as the seat index
        // default and 0 for room and app ids.
        String inviteId = "";
        if (object.containsKey("inviteId")) {
            inviteId = object.getString("inviteId");
        }
        // The cast requires KaraokeRoom.get to yield a KaraokeRoomImpl, since execute, delegate
        // and the music fields used throughout belong to that class; any other implementation
        // makes the cast throw ClassCastException.
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // JS hears back only through this callback, when the task reports. The result always
        // carries message, code and the type tag, so a caller sharing one handler across calls can
        // tell the replies apart by "type".
        room.execute(new AcceptInvitationTask(room, inviteId, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "acceptInvitation");
                // jsCallback is optional; with null the result object is built and then dropped.
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * Stores the JS delegate on the room object, replacing any delegate set there before, so code
     * holding the room can reach JS through it. The second callback only confirms the call: it
     * reports code 0 at once and is not tied to any room operation.
     */
    @JSMethod(uiThread = true)
    public void addDelegate(final JSCallback delegateCallback, final JSCallback callback) {
        ((KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext())).delegate = delegateCallback;
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "addDelegate");
            result.put("code", 0);
            callback.invoke(result);
        }
    }

    /**
     * Takes an invite id such as the one sendInvitation reports under "inviteId"; a missing key
     * sends an empty id to CancelInvitationTask.
     */
    @JSMethod(uiThread = true)
    public void cancelInvitation(JSONObject object, final JSCallback jsCallback) {
        String inviteId = "";
        if (object.containsKey("inviteId")) {
            inviteId = object.getString("inviteId");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new CancelInvitationTask(room, inviteId, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "cancelInvitation");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void closeSeat(JSONObject object, final JSCallback jsCallback) {
        // -1 marks a seat index the caller did not give. It reaches the task as is, because this
        // method does no range check of its own.
        int seatIndex = -1;
        if (object.containsKey("seatIndex")) {
            seatIndex = object.getInteger("seatIndex");
        }
        // The JSON key is "isClose"; when it is absent, false is passed as the close flag.
        boolean close = false;
        if (object.containsKey("isClose")) {
            close = object.getBoolean("isClose");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new CloseSeatTask(room, seatIndex, close, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "closeSeat");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void createRoom(JSONObject object, final JSCallback jsCallback) {
        // getIntValue gives a primitive int and yields 0 for a null value, so both a missing key
        // and an explicit null leave roomId at 0.
        int roomId = 0;
        if (object.containsKey("roomId")) {
            roomId = object.getIntValue("roomId");
        }
        int seatCount = 0;
        if (object.containsKey("seatCount")) {
            seatCount = object.getIntValue("seatCount");
        }
        String roomName = "";
        if (object.containsKey("roomName")) {
            roomName = object.getString("roomName");
        }
        String coverUrl = "";
        if (object.containsKey("coverUrl")) {
            coverUrl = object.getString("coverUrl");
        }
        boolean needRequest = false;
        if (object.containsKey("needRequest")) {
            needRequest = object.getBoolean("needRequest");
        }
        // RoomParam gathers the descriptive settings, while the room id goes to CreateRoomTask as
        // a separate argument. For example, {roomId: 1001, seatCount: 8} gives task id 1001 and
        // roomParam.seatCount 8, with empty name and cover and needRequest false.
        RoomParam roomParam = new RoomParam();
        roomParam.roomName = roomName;
        roomParam.coverUrl = coverUrl;
        roomParam.needRequest = needRequest;
        roomParam.seatCount = seatCount;

        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new CreateRoomTask(room, roomId, roomParam, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "createRoom");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * Clears the static sInstance on KaraokeRoomImpl while holding that class's monitor, so the
     * null check and the clear act as one step against other code locking the same class. No exit
     * or logout task is run here, and the callback reports code 0 whether or not an instance
     * existed.
     */
    @JSMethod(uiThread = true)
    public void destroy(JSCallback callback) {
        synchronized (KaraokeRoomImpl.class) {
            if (KaraokeRoomImpl.sInstance != null) {
                RoomService.getInstance();
                KaraokeRoomImpl.sInstance = null;
            }
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "destroy");
            result.put("code", 0);
            callback.invoke(result);
        }
    }

    /**
     * No room id is passed; DestroyRoomTask works on the room object's current state.
     */
    @JSMethod(uiThread = true)
    public void destroyRoom(final JSCallback jsCallback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new DestroyRoomTask(room, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "destroyRoom");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void enterRoom(JSONObject object, final JSCallback jsCallback) {
        int roomId = 0;
        if (object.containsKey("roomId")) {
            roomId = object.getIntValue("roomId");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // EnterRoomTask gets only the numeric id. For example, {roomId: 1001} enters 1001, and a
        // missing key enters 0.
        room.execute(new EnterRoomTask(room, roomId, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "enterRoom");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void enterSeat(JSONObject object, final JSCallback jsCallback) {
        int seatIndex = -1;
        if (object.containsKey("seatIndex")) {
            seatIndex = object.getInteger("seatIndex");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // A missing "seatIndex" reaches EnterSeatTask as -1, with no check here.
        room.execute(new EnterSeatTask(room, seatIndex, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "enterSeat");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void exitRoom(final JSCallback jsCallback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // Like destroyRoom, this takes no arguments and acts on whatever room the room object is
        // currently in.
        room.execute(new ExitRoomTask(room, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "exitRoom");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void getRoomInfoList(JSONObject object, final JSCallback jsCallback) {
        // Starting from an empty array means a missing "roomIdList" key gives an empty id list
        // instead of a null one.
        JSONArray roomIdList = new JSONArray();
        if (object.containsKey("roomIdList")) {
            roomIdList = object.getJSONArray("roomIdList");
        }
        // Elements are copied untyped into a raw ArrayList, so the JSON values the caller sent
        // reach GetRoomInfoListTask unconverted. For example, [1001, 1002] becomes a list of two
        // Integer values, while ["1001"] stays a list holding one String.
        ArrayList roomIds = new ArrayList<>();
        for (Object itemId : roomIdList) {
            roomIds.add(itemId);
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new GetRoomInfoListTask(room, roomIds, new RoomInfoListCallback() {
            public void onResult(int code, String msg, List<RoomInfo> roomInfos) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                // JSON.toJSON applies fastjson's bean rules, so the JS side sees only the RoomInfo
                // fields fastjson can read, as a JSON array in the task's order.
                result.put("roomInfos", JSON.toJSON(roomInfos));
                result.put("type", "getRoomInfoList");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void getUserInfoList(JSONObject object, final JSCallback jsCallback) {
        JSONArray userIdList = new JSONArray();
        if (object.containsKey("userIdList")) {
            userIdList = object.getJSONArray("userIdList");
        }
        // The same untyped copy as in getRoomInfoList: ids are passed on exactly as the JSON array
        // held them.
        ArrayList userIds = new ArrayList<>();
        for (Object itemId : userIdList) {
            userIds.add(itemId);
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new GetUserInfoListTask(room, userIds, new UserInfoListCallback() {
            public void onResult(int code, String msg, List<UserInfo> userInfo) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                // Each UserInfo is converted by hand, and null fields are left out rather than
                // sent as null. For example, a user with only userId "u1" becomes {"userId":
                // "u1"}, with no name or avatar keys. The list keeps the order the task returned.
                List<JSONObject> userInfos = new ArrayList<>();
                for (UserInfo userItem : userInfo) {
                    JSONObject jsonObject = new JSONObject();
                    if (userItem.userId != null) {
                        jsonObject.put("userId", userItem.userId);
                    }
                    if (userItem.userAvatar != null) {
                        jsonObject.put("userAvatar", userItem.userAvatar);
                    }
                    if (userItem.userName != null) {
                        jsonObject.put("userName", userItem.userName);
                    }
                    userInfos.add(jsonObject);
                }
                result.put("userInfos", userInfos);
                result.put("type", "getUserInfoList");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void kickSeat(JSONObject object, final JSCallback jsCallback) {
        // The seat to clear defaults to -1 when not given; KickSeatTask receives it unchanged.
        int seatIndex = -1;
        if (object.containsKey("seatIndex")) {
            seatIndex = object.getInteger("seatIndex");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new KickSeatTask(room, seatIndex, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "kickSeat");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void leaveSeat(final JSCallback jsCallback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // No user or seat is named; LeaveSeatTask works from the room's own record of the local
        // user.
        room.execute(new LeaveSeatTask(room, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "leaveSeat");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void login(JSONObject object, final JSCallback jsCallback) {
        String userId = "";
        if (object.containsKey("userId")) {
            userId = object.getString("userId");
        }
        String userSig = "";
        if (object.containsKey("userSig")) {
            userSig = object.getString("userSig");
        }
        // A missing "sdkAppId" gives 0, and that 0 is used both for local signature generation and
        // for LoginTask.
        int sdkAppId = 0;
        if (object.containsKey("sdkAppId")) {
            sdkAppId = object.getIntValue("sdkAppId");
        }
        String sdkAppKey = "";
        if (object.containsKey("sdkAppKey")) {
            sdkAppKey = object.getString("sdkAppKey");
        }
        // A signature supplied by the caller wins. Only a missing, null or empty one is generated
        // locally from userId, sdkAppId and sdkAppKey, so sdkAppKey matters only in that case. For
        // example, {userId: "u1", sdkAppId: 1400, sdkAppKey: "k"} with no userSig logs in with a
        // generated signature.
        if (userSig == null || userSig.isEmpty()) {
            userSig = UserSigGenerator.generate(userId, sdkAppId, sdkAppKey);
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // LoginTask receives the app id, user id and final signature; the app key itself is not
        // passed on.
        room.execute(new LoginTask(room, sdkAppId, userId, userSig, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "login");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void logout(final JSCallback jsCallback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // Takes no arguments; the result reports through the same message, code and type shape as
        // login.
        room.execute(new LogoutTask(room, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "logout");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * Fire-and-forget: there is no callback parameter, so JS gets neither confirmation nor an
     * error code for this call, nor for the other setter-style calls below that lack one.
     */
    @JSMethod(uiThread = true)
    public void muteAllRemoteAudio(boolean mute) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new MuteAllRemoteAudioTask(room, mute));
    }

    /**
     * The requested state is logged under the room implementation's tag before the task is queued,
     * so the log line appears even if the task later fails.
     */
    @JSMethod(uiThread = true)
    public void muteLocalAudio(boolean mute) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        TXCLog.i("TRTCKaraokeRoomImpl", "mute local audio, mute:" + mute);
        room.execute(new MuteLocalAudioTask(room, mute));
    }

    /**
     * Unlike most methods, userId and mute arrive as two positional JS arguments, not as one
     * object.
     */
    @JSMethod(uiThread = true)
    public void muteRemoteAudio(String userId, boolean mute) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new MuteRemoteAudioTask(room, userId, mute));
    }

    @JSMethod(uiThread = true)
    public void muteSeat(JSONObject object, final JSCallback jsCallback) {
        int seatIndex = -1;
        if (object.containsKey("seatIndex")) {
            seatIndex = object.getInteger("seatIndex");
        }
        boolean mute = false;
        // The JSON key is "isMute"; when it is absent, MuteSeatTask receives false.
        if (object.containsKey("isMute")) {
            mute = object.getBoolean("isMute");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new MuteSeatTask(room, seatIndex, mute, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "muteSeat");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * Pauses the original and accompaniment tracks directly on the audio effect manager, outside
     * room.execute, using the track ids stored by startPlayMusic. The object argument is not read,
     * and the callback carries only the type, with no code field.
     */
    @JSMethod(uiThread = true)
    public void pausePlayMusic(JSONObject object, JSCallback callback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.audioEffectManager.pausePlayMusic(room.originalMusicId);
        room.audioEffectManager.pausePlayMusic(room.accompanyMusicId);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "pausePlayMusic");
            callback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void pickSeat(JSONObject object, final JSCallback jsCallback) {
        int seatIndex = -1;
        if (object.containsKey("seatIndex")) {
            seatIndex = object.getInteger("seatIndex");
        }
        String userId = "";
        if (object.containsKey("userId")) {
            userId = object.getString("userId");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // Both the target seat and the user to place there come from the object, with defaults -1
        // and "".
        room.execute(new PickSeatTask(room, seatIndex, userId, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "pickSeat");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void rejectInvitation(JSONObject object, final JSCallback jsCallback) {
        String inviteId = "";
        if (object.containsKey("inviteId")) {
            inviteId = object.getString("inviteId");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // As with cancelInvitation, the id comes from "inviteId" and defaults to an empty string.
        room.execute(new RejectInvitationTask(room, inviteId, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "rejectInvitation");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * Clears the delegate on the room, so anything on the room side that reads it sees null until
     * addDelegate runs again. Like addDelegate, it reports code 0 straight away.
     */
    @JSMethod(uiThread = true)
    public void removeDelegate(JSCallback callback) {
        ((KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext())).delegate = null;
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "removeDelegate");
            result.put("code", 0);
            callback.invoke(result);
        }
    }

    /**
     * Mirror of pausePlayMusic: it resumes both fixed tracks directly and reports only the type.
     */
    @JSMethod(uiThread = true)
    public void resumePlayMusic(JSONObject object, JSCallback callback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.audioEffectManager.resumePlayMusic(room.originalMusicId);
        room.audioEffectManager.resumePlayMusic(room.accompanyMusicId);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "resumePlayMusic");
            callback.invoke(result);
        }
    }

    /**
     * Holds the id returned by the latest invite sent from this module instance. It keeps one id
     * at a time: each sendInvitation overwrites it, and getCallId reads it when a result is
     * reported.
     */
    private String mCurCallID = "";

    @JSMethod(uiThread = true)
    public void sendInvitation(JSONObject object, final JSCallback jsCallback) {
        // cmd, userId and content all default to empty strings; none of them is checked before
        // sending.
        String cmd = "";
        if (object.containsKey("cmd")) {
            cmd = object.getString("cmd");
        }
        String userId = "";
        if (object.containsKey("userId")) {
            userId = object.getString("userId");
        }
        String content = "";
        if (object.containsKey("content")) {
            content = object.getString("content");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // Built before the invite so that SendInvitationCallback can wrap it; the wrapped callback
        // is the only path by which JS learns the outcome.
        ActionCallback actionCallback = new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                // SendInvitationCallback posts this result, so it runs after invite has returned
                // and the id below is this invitation's; an invite that gave no id adds none.
                if (!TextUtils.isEmpty(getCallId())) {
                    result.put("inviteId", getCallId());
                }
                result.put("type", "sendInvitation");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        };
        TXCLog.i("TRTCKaraokeRoomImpl", "sendInvitation to " + userId + " cmd:" + cmd + " content:" + content);
        RoomService roomService = RoomService.getInstance();
        SendInvitationCallback sendCallback = new SendInvitationCallback(room, actionCallback);
        int roomId;
        // RoomService keeps the room id as a string, and it is parsed here for the signalling
        // payload. For example, "1001" gives 1001, while "abc" or null throws inside the try and
        // falls back to 0 after an error log.
        try {
            roomId = Integer.parseInt(roomService.roomId);
        } catch (Exception e) {
            TXCLog.e("TXRoomService", "room is not right: " + roomService.roomId);
            roomId = 0;
        }
        // createSignallingData supplies the envelope. Only cmd, content and roomId of its data
        // part are filled in here before Gson serializes the whole object into the JSON string
        // sent as the invite payload.
        SignallingData signallingData = roomService.createSignallingData();
        SignallingData.DataInfo dataInfo = signallingData.data;
        dataInfo.cmd = cmd;
        dataInfo.content = content;
        dataInfo.roomId = roomId;
        String json = new Gson().toJson(signallingData);
        TXCLog.i("TXRoomService", "send " + userId + " json:" + json);
        // the invite id returned here is reported back through the action callback
        mCurCallID = V2TIMManager.getSignalingManager()
                .invite(userId, json, true, null, 0, new InviteCallback(roomService, sendCallback));
    }

    /**
     * Called from the result callback rather than captured when the invite is sent, so it returns
     * the field's value at the moment the result is built.
     */
    private String getCallId() {
        return mCurCallID;
    }

    @JSMethod(uiThread = true)
    public void sendRoomCustomMsg(JSONObject object, final JSCallback jsCallback) {
        // The custom command and its payload both default to empty strings when their keys are
        // absent.
        String cmd = "";
        if (object.containsKey("cmd")) {
            cmd = object.getString("cmd");
        }
        String msg = "";
        if (object.containsKey("msg")) {
            msg = object.getString("msg");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SendRoomCustomMsgTask(room, cmd, msg, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "sendRoomCustomMsg");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    @JSMethod(uiThread = true)
    public void sendRoomTextMsg(JSONObject object, final JSCallback jsCallback) {
        String message = "";
        // The text is read from the "msg" key, the same key that sendRoomCustomMsg uses for its
        // payload.
        if (object.containsKey("msg")) {
            message = object.getString("msg");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SendRoomTextMsgTask(room, message, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "sendRoomTextMsg");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * volume goes to the task unchecked; this method clamps nothing and reports nothing back.
     */
    @JSMethod(uiThread = true)
    public void setAudioCaptureVolume(int volume) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SetAudioCaptureVolumeTask(room, volume));
    }

    @JSMethod(uiThread = true)
    public void setAudioPlayoutVolume(int volume) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SetAudioPlayoutVolumeTask(room, volume));
    }

    /**
     * setAudioQuality and setAuidoQuality queue the same SetAudioQualityTask, so scripts calling
     * either name get the same effect.
     */
    @JSMethod(uiThread = true)
    public void setAudioQuality(int quality) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SetAudioQualityTask(room, quality));
    }

    @JSMethod(uiThread = true)
    public void setAuidoQuality(int quality) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SetAudioQualityTask(room, quality));
    }

    @JSMethod(uiThread = true)
    public void setSelfProfile(JSONObject object, final JSCallback jsCallback) {
        // A missing name or avatar is sent to SetSelfProfileTask as an empty string, not left out.
        String userName = "";
        if (object.containsKey("userName")) {
            userName = object.getString("userName");
        }
        String userAvatar = "";
        if (object.containsKey("userAvatar")) {
            userAvatar = object.getString("userAvatar");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SetSelfProfileTask(room, userName, userAvatar, new ActionCallback() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("message", msg);
                result.put("code", code);
                result.put("type", "setSelfProfile");
                if (jsCallback != null) {
                    jsCallback.invoke(result);
                }
            }
        }));
    }

    /**
     * The flag is passed straight to SetSpeakerTask, with no result returned to JS.
     */
    @JSMethod(uiThread = true)
    public void setSpeaker(boolean userSpeaker) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new SetSpeakerTask(room, userSpeaker));
    }

    /**
     * No arguments and no callback; StartMicrophoneTask alone decides what happens and reports
     * nothing to JS.
     */
    @JSMethod(uiThread = true)
    public void startMicrophone() {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new StartMicrophoneTask(room));
    }

    @JSMethod(uiThread = true)
    public void startPlayMusic(JSONObject object, JSCallback callback) {
        int musicID = 0;
        if (object.containsKey("musicId")) {
            musicID = object.getIntValue("musicId");
        }
        String originalUrl = "";
        if (object.containsKey("originalUrl")) {
            originalUrl = object.getString("originalUrl");
        }
        String accompanyUrl = "";
        if (object.containsKey("accompanyUrl")) {
            accompanyUrl = object.getString("accompanyUrl");
        }
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // The music id is kept on the room as a string; for example, musicId 12 becomes "12", and
        // a missing key becomes "0". Track ids are fixed at 0 for the original and 1 for the
        // accompaniment, and pause, resume and stop all act on these two ids.
        room.currentMusicId = String.valueOf(musicID);
        room.originalMusicId = 0;
        room.accompanyMusicId = 1;
        // The playing flag is set before either track starts, so it is already true while the
        // start calls run.
        room.setMusicPlaying(true);
        // A new MusicObserver, an inner instance bound to this room, replaces any earlier one and
        // is attached to both tracks, so events from either track reach the same observer.
        room.musicObserver = room.new MusicObserver();
        // the original track and the accompaniment play side by side, both published
        TXAudioEffectManager.AudioMusicParam originalParam =
                new TXAudioEffectManager.AudioMusicParam(room.originalMusicId, originalUrl);
        originalParam.publish = true;
        room.audioEffectManager.startPlayMusic(originalParam);
        room.audioEffectManager.setMusicObserver(room.originalMusicId, room.musicObserver);
        TXAudioEffectManager.AudioMusicParam accompanyParam =
                new TXAudioEffectManager.AudioMusicParam(room.accompanyMusicId, accompanyUrl);
        accompanyParam.publish = true;
        room.audioEffectManager.startPlayMusic(accompanyParam);
        room.audioEffectManager.setMusicObserver(room.accompanyMusicId, room.musicObserver);
        // The callback fires as soon as the start calls return, not when playback actually begins,
        // and it carries only the type.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "startPlayMusic");
            callback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void stopMicrophone() {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        room.execute(new StopMicrophoneTask(room));
    }

    @JSMethod(uiThread = true)
    public void stopPlayMusic(JSONObject object, JSCallback callback) {
        KaraokeRoomImpl room = (KaraokeRoomImpl) KaraokeRoom.get(mWXSDKInstance.getContext());
        // The playing flag is cleared before the tracks are stopped. MusicStoppedTask is then
        // handed to room.post rather than room.execute, and the JS callback fires without waiting
        // for that task.
        room.setMusicPlaying(false);
        room.audioEffectManager.stopPlayMusic(room.originalMusicId);
        room.audioEffectManager.stopPlayMusic(room.accompanyMusicId);
        room.post(new MusicStoppedTask(room));
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "stopPlayMusic");
            callback.invoke(result);
        }
    }

    /**
     * Casts the instance context to Activity, so this works only when the Weex page is hosted in
     * an Activity; with any other context the cast throws ClassCastException.
     */
    @JSMethod(uiThread = true)
    public void checkPermission(int requestCode) {
        UserSigGenerator.requestPermission((Activity) mWXSDKInstance.getContext(), requestCode);
    }

    /**
     * Weex's module teardown hook does nothing here. The room, its delegate and any playing music
     * are left as they were, and clearing them is up to destroy(JSCallback), exitRoom and
     * stopPlayMusic.
     */
    @Override
    public void destroy() {
    }

}
