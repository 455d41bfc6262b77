/*
 * Runs a karaoke room on two SDKs. IM holds the room as a group whose attributes carry its state,
 * and TRTC carries the audio. Entry goes from a task into createRoom or enterRoom and then through
 * open, which reads the attributes and enters the audio room. Seat changes go through changeSeat,
 * which writes one seat attribute and feeds it back through onSeats. The shared state is the local
 * seat list, ownerId and service.roomId. Login must succeed before a room can be created or
 * entered, and a room must be open before seat changes, messages or exit work.
 */
package karaoke.sdk.support.trtc.room.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import karaoke.sdk.support.trtc.room.ActionCallback;
import karaoke.sdk.support.trtc.room.KaraokeRoom;
import karaoke.sdk.support.trtc.room.RoomParam;
import karaoke.sdk.support.trtc.room.impl.service.signaling.RoomService;

/**
 * The karaoke room: an IM group of the room's id, whose attributes hold the owner, the room's
 * params and the seats ("seat0".., Gson), with an audio room of the same id. Group messages are
 * room messages. Tasks run on the main thread: execute runs one now, post after the current work.
 * Room events reach the delegate as {type: event, ...}.
 */
public class KaraokeRoomImpl extends KaraokeRoom {
    /**
     * The single instance made by get; it stays null until the first call.
     */
    public static KaraokeRoomImpl sInstance;
    /**
     * Seat status codes as stored in the seat attributes. A new Seat starts FREE because an int
     * field defaults to 0.
     */
    static final int FREE = 0;
    static final int TAKEN = 1;
    static final int CLOSED = 2;

    /**
     * Receives every emit. While it is null, events are built and then dropped.
     */
    public JSCallback delegate;
    public TXAudioEffectManager audioEffectManager;
    /**
     * Track ids of the original and accompaniment music. Only events for originalMusicId reach the
     * delegate through MusicObserver.
     */
    public int originalMusicId;
    public int accompanyMusicId = 1;
    public String currentMusicId;
    /**
     * The observer whose onStart events count; an observer that has been replaced stops reporting
     * starts.
     */
    public MusicObserver musicObserver;
    final Context context;
    final TRTCCloud trtcCloud;
    /**
     * Its roomId is the open room's id, or null when no room is open; inRoom and onSeats both test
     * it.
     */
    final RoomService service = RoomService.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Gates progress and completion events, and is cleared by the completion it reports.
     */
    private boolean musicPlaying;
    /**
     * The quality passed to startLocalAudio when this user gets a seat.
     */
    int audioQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC;
    /**
     * Set by login only after the IM login succeeds. A null userId means not logged in, which
     * createRoom and enterRoom refuse.
     */
    int sdkAppId;
    String userId;
    String userSig;
    /**
     * Read from the ownerId attribute in open and compared with userId for owner-only actions.
     */
    private String ownerId;
    /**
     * Replaced as a whole in open and close, so its size is the open room's seat count, or zero
     * outside a room.
     */
    private List<Seat> seats = new ArrayList<>();
    /** Hears the audio room's entry. */
    private ActionCallback entering;

    /** A seat: FREE, TAKEN by userId or CLOSED; a muted seat's user is not heard. */
    public static class Seat {
        public int status;
        public boolean mute;
        public String userId;
    }

    /**
     * Synchronized so that two first calls cannot make two instances. It keeps the application
     * context rather than the context passed in.
     */
    public static synchronized KaraokeRoomImpl get(Context context) {
        if (sInstance == null) {
            sInstance = new KaraokeRoomImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    private KaraokeRoomImpl(Context context) {
        this.context = context;
        // The instance starts outside any room, even if the shared service held a room id before.
        service.roomId = null;
        trtcCloud = TRTCCloud.sharedInstance(context);
        audioEffectManager = trtcCloud.getAudioEffectManager();
        // The TRTC listener is set once here and serves every room this instance opens.
        trtcCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onEnterRoom(long result) {
                // Taking and clearing entering first means each pending entry is answered at most
                // once. A positive result counts as success; anything else is passed on, cast to
                // int, as the error code.
                ActionCallback callback = entering;
                entering = null;
                if (callback != null) {
                    callback.onResult(result > 0 ? 0 : (int) result, result > 0 ? "success" : "enter audio room failed");
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Bundle extraInfo) {
                // TRTC errors go to the delegate as events, not to any pending callback.
                emit("onError", "code", errCode, "message", errMsg);
            }

            @Override
            public void onUserAudioAvailable(String user, boolean available) {
                // Audio availability is reported inverted, as a mute flag: available false gives
                // mute true.
                emit("onUserMicrophoneMute", "userId", user, "mute", !available);
            }
        });
    }

    /**
     * Runs the task on the calling thread before returning; no thread switch happens here.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Queues the task on the main looper, so it runs after the current main-thread work finishes.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    /** Tells the delegate of an event: {type, key: value...}. */
    public void emit(String type, Object... pairs) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        // Pairs are read two at a time, and an odd trailing key has no value and is dropped.
        // Example: ("index", 2, "userId") gives {type, index: 2}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            event.put((String) pairs[i], pairs[i + 1]);
        }
        if (delegate != null) {
            // invokeAndKeepAlive leaves the callback usable, so one delegate can receive many
            // events.
            delegate.invokeAndKeepAlive(event);
        }
    }

    public void setMusicPlaying(boolean playing) {
        musicPlaying = playing;
    }

    /** An IM callback that runs next on success and hands an error to callback. */
    static V2TIMCallback then(ActionCallback callback, Runnable next) {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // Only next runs on success; answering the callback is left to next, as done does.
                next.run();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onResult(code, desc);
            }
        };
    }

    /** An IM callback that runs before (if any) on success and then answers callback. */
    static V2TIMCallback done(ActionCallback callback, Runnable before) {
        // before runs ahead of the answer, so the state it sets, such as the login fields or the
        // effects of close, is in place when the callback fires.
        return then(callback, () -> {
            if (before != null) {
                before.run();
            }
            callback.onResult(0, "success");
        });
    }

    /**
     * Like then, but for calls that return a value: next gets the value on success, and failed
     * gets the code and description on error.
     */
    static <T> V2TIMValueCallback<T> value(ActionCallback failed, Consumer<T> next) {
        return new V2TIMValueCallback<T>() {
            @Override
            public void onSuccess(T t) {
                next.accept(t);
            }

            @Override
            public void onError(int code, String desc) {
                failed.onResult(code, desc);
            }
        };
    }

    /**
     * Turns each id into its String.valueOf form, so ints and strings both work and a null entry
     * becomes the text null. Example: [7, "8"] gives ["7", "8"].
     */
    static List<String> strings(List<?> ids) {
        List<String> list = new ArrayList<>();
        for (Object id : ids) {
            list.add(String.valueOf(id));
        }
        return list;
    }

    /**
     * The login fields are stored only after success, through keep, so a failed login leaves the
     * earlier ones in place.
     */
    void login(int appId, String user, String sig, ActionCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        Runnable keep = () -> {
            sdkAppId = appId;
            userId = user;
            userSig = sig;
        };
        // When the same app is already logged in as this user, IM is not called again; only the
        // fields are stored, including a new sig.
        if (appId == sdkAppId && user != null && user.equals(im.getLoginUser())) {
            keep.run();
            callback.onResult(0, "success");
        } else if (check(im.initSDK(context, appId, new V2TIMSDKConfig()), "IM init failed: check sdkAppId", callback)) {
            im.login(user, sig, done(callback, keep));
        }
    }

    /**
     * Answers -1 with the message when ok is false, and returns ok. Checks can therefore chain
     * with ||, and the first failure both answers and stops the rest.
     */
    private boolean check(boolean ok, String error, ActionCallback callback) {
        if (!ok) {
            callback.onResult(-1, error);
        }
        return ok;
    }

    boolean inRoom(ActionCallback callback) {
        return check(service.roomId != null, "not in a room", callback);
    }

    void createRoom(int roomId, RoomParam param, ActionCallback callback) {
        // Each check answers the callback itself on failure.
        if (!check(userId != null, "not logged in", callback) || !check(param.seatCount > 0, "no seats", callback)) {
            return;
        }
        String id = String.valueOf(roomId);
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        // The group is an AVChatRoom whose id is the decimal room id, so the same number later
        // names the audio room.
        info.setGroupType("AVChatRoom");
        info.setGroupID(id);
        info.setGroupName(param.roomName);
        info.setFaceUrl(param.coverUrl);
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("ownerId", userId);
        attributes.put("roomParam", gson.toJson(param));
        // One FREE seat in JSON for each seat: seatCount 3 gives seat0, seat1 and seat2.
        for (int i = 0; i < param.seatCount; i++) {
            attributes.put("seat" + i, gson.toJson(new Seat()));
        }
        // Three steps, each on the previous one's success: create the group, write its attributes,
        // then open the room from the same map without reading it back. Any failure answers the
        // callback with the SDK's code.
        V2TIMManager.getGroupManager().createGroup(info, new ArrayList<>(), value(callback, groupId ->
                V2TIMManager.getGroupManager().initGroupAttributes(id, attributes,
                        then(callback, () -> open(id, attributes, callback)))));
    }

    void enterRoom(int roomId, ActionCallback callback) {
        if (!check(userId != null, "not logged in", callback)) {
            return;
        }
        String id = String.valueOf(roomId);
        // A null key list asks for all of the group's attributes.
        Runnable load = () -> V2TIMManager.getGroupManager().getGroupAttributes(id, null,
                value(callback, attributes -> open(id, attributes, callback)));
        V2TIMManager.getInstance().joinGroup(id, "", then((code, msg) -> {
            // Already being a member counts as joined, so re-entering a room the user never quit
            // still loads it. Any other join error ends here.
            if (code == V2TIMManager.ERR_ALREADY_GROUP_MEMBER) {
                load.run();
            } else {
                callback.onResult(code, msg);
            }
        }, load));
    }

    /** Takes the room from its attributes, tells the delegate and enters the audio room as a listener. */
    private void open(String id, Map<String, String> attributes, ActionCallback callback) {
        String json = attributes.get("roomParam");
        // A group without roomParam is refused before any state changes.
        if (!check(json != null, "room " + id + " is not a karaoke room", callback)) {
            return;
        }
        RoomParam param = gson.fromJson(json, RoomParam.class);
        service.roomId = id;
        ownerId = attributes.get("ownerId");
        // Seats start blank, so the following onSeats, with list set, reports every taken seat as
        // an entry and always sends the full list.
        seats = new ArrayList<>();
        for (int i = 0; i < param.seatCount; i++) {
            seats.add(new Seat());
        }
        emit("onRoomInfoChange", "roomId", id, "ownerId", ownerId, "roomName", param.roomName,
                "coverUrl", param.coverUrl, "needRequest", param.needRequest, "seatCount", param.seatCount);
        onSeats(id, attributes, true);
        // Stored before enterRoom so that onEnterRoom answers this callback.
        entering = callback;
        // The audio room id is the group id parsed back to an int. Ids made here come from int
        // room ids, so they parse.
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, Integer.parseInt(id), "", "");
        // Everyone enters as audience; onSeats switches a seated user to anchor.
        params.role = TRTCCloudDef.TRTCRoleAudience;
        trtcCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM);
    }

    void exitRoom(ActionCallback callback) {
        // The owner is refused here and must use destroyRoom.
        if (!inRoom(callback) || !check(!Objects.equals(userId, ownerId), "the owner must destroy the room", callback)) {
            return;
        }
        int index = mySeat();
        // A seated user first frees the seat in the attributes. That write has no callback, so its
        // result is neither awaited nor reported.
        if (index >= 0) {
            // The copy is freed, so the local seat stays unchanged until close resets the list.
            Seat seat = copy(seats.get(index));
            free(seat);
            V2TIMManager.getGroupManager().setGroupAttributes(service.roomId, single(index, seat), null);
        }
        // close runs only after the quit succeeds, and then the callback gets 0.
        V2TIMManager.getInstance().quitGroup(service.roomId, done(callback, this::close));
    }

    void destroyRoom(ActionCallback callback) {
        if (inRoom(callback)) {
            V2TIMManager.getInstance().dismissGroup(service.roomId, done(callback, this::close));
        }
    }

    public void onDismissed() {
        // Captured before close clears it, so the event still names the room.
        String id = service.roomId;
        close();
        emit("onRoomDestroy", "roomId", id);
    }

    private void close() {
        // Checked before seats is cleared below, since mySeat reads it.
        if (mySeat() >= 0) {
            trtcCloud.stopLocalAudio();
        }
        trtcCloud.exitRoom();
        service.roomId = null;
        ownerId = null;
        seats = new ArrayList<>();
    }

    /**
     * The index of the first seat this user holds, or -1 when they hold none or no user is logged
     * in.
     */
    int mySeat() {
        for (int i = 0; i < seats.size(); i++) {
            if (userId != null && userId.equals(seats.get(i).userId)) {
                return i;
            }
        }
        return -1;
    }

    private Seat copy(Seat seat) {
        // A Gson round trip gives a separate Seat, so edits do not touch the list until onSeats
        // applies them.
        return gson.fromJson(gson.toJson(seat), Seat.class);
    }

    private HashMap<String, String> single(int index, Seat seat) {
        // A one-key change map from "seat" + index to the seat's JSON, so a write touches just
        // that seat.
        HashMap<String, String> change = new HashMap<>();
        change.put("seat" + index, gson.toJson(seat));
        return change;
    }

    /**
     * Returns null on success, else the reason: a CLOSED seat gives "seat is closed" and a TAKEN
     * one "seat is taken".
     */
    static String take(Seat seat, String user) {
        if (seat.status != FREE) {
            return seat.status == CLOSED ? "seat is closed" : "seat is taken";
        }
        seat.status = TAKEN;
        seat.userId = user;
        return null;
    }

    /**
     * Always returns null, so it can serve as a seat edit that never fails.
     */
    static String free(Seat seat) {
        seat.status = FREE;
        seat.userId = null;
        return null;
    }

    /** Checks a seat change (edit answers an error or null) and writes it to the room's attributes. */
    void changeSeat(int index, boolean ownerOnly, ActionCallback callback, Function<Seat, String> edit) {
        // The checks run in order: a room is open, the index is in range, and the user is the
        // owner when ownerOnly is set. The first failure answers -1.
        if (!inRoom(callback) || !check(index >= 0 && index < seats.size(), "seat " + index + " does not exist", callback)
                || !check(!ownerOnly || Objects.equals(userId, ownerId), "only the owner can do this", callback)) {
            return;
        }
        Seat seat = copy(seats.get(index));
        // A non-null result is the error text; it is sent as -1 and nothing is written.
        String error = edit.apply(seat);
        if (check(error == null, error, callback)) {
            // The id is captured now, so if the room changes before the write returns, onSeats
            // ignores the change.
            String id = service.roomId;
            HashMap<String, String> change = single(index, seat);
            // The change is applied locally through onSeats only after the write succeeds, and
            // before the callback is answered.
            V2TIMManager.getGroupManager().setGroupAttributes(id, change, done(callback, () -> onSeats(id, change, false)));
        }
    }

    /**
     * Takes the seats found in the room's attributes, tells the delegate of each change (and the
     * whole list when any, or when list is set), and follows this user's seat with the microphone.
     */
    public void onSeats(String groupId, Map<String, String> attributes, boolean list) {
        // Attributes of any other group, or arriving when no room is open, are ignored.
        if (!groupId.equals(service.roomId)) {
            return;
        }
        // Only keys for existing seats are read, and missing keys are skipped, so a one-seat
        // change map updates just that seat.
        for (int i = 0; i < seats.size(); i++) {
            String value = attributes.get("seat" + i);
            if (value == null) {
                continue;
            }
            Seat old = seats.get(i);
            Seat seat = gson.fromJson(value, Seat.class);
            seats.set(i, seat);
            // A change of holder emits a leave for the old user before an enter for the new one.
            if (!Objects.equals(old.userId, seat.userId)) {
                if (old.userId != null) {
                    emit("onAnchorLeaveSeat", "index", i, "userId", old.userId);
                }
                if (seat.userId != null) {
                    emit("onAnchorEnterSeat", "index", i, "userId", seat.userId);
                }
            }
            if (old.mute != seat.mute) {
                emit("onSeatMute", "index", i, "isMute", seat.mute);
            }
            // Only a flip into or out of CLOSED is reported; FREE to TAKEN emits no close event.
            if ((old.status == CLOSED) != (seat.status == CLOSED)) {
                emit("onSeatClose", "index", i, "isClose", seat.status == CLOSED);
            }
            // Example: seat 1 going from FREE and empty to TAKEN by u2 emits onAnchorEnterSeat
            // with index 1 and sets list, so the full list goes out after the loop.
            list |= old.status != seat.status || old.mute != seat.mute || !Objects.equals(old.userId, seat.userId);
            boolean was = userId != null && userId.equals(old.userId);
            boolean is = userId != null && userId.equals(seat.userId);
            // Gaining a seat switches this user to anchor and starts the microphone; losing it
            // stops the microphone and returns the user to audience.
            if (is && !was) {
                trtcCloud.switchRole(TRTCCloudDef.TRTCRoleAnchor);
                trtcCloud.startLocalAudio(audioQuality);
            } else if (was && !is) {
                trtcCloud.stopLocalAudio();
                trtcCloud.switchRole(TRTCCloudDef.TRTCRoleAudience);
            }
            if (is) {
                // The seated user's mute follows the seat on every update, whether it changed or
                // not.
                trtcCloud.muteLocalAudio(seat.mute);
            }
        }
        if (list) {
            // fastjson converts the list, so the delegate receives each seat's status, mute and
            // userId.
            emit("onSeatListChange", "seatInfoList", JSON.toJSON(seats));
        }
    }

    void send(String text, byte[] custom, ActionCallback callback) {
        if (!inRoom(callback)) {
            return;
        }
        V2TIMValueCallback<V2TIMMessage> sent = value(callback, message -> callback.onResult(0, "success"));
        // With custom data the message is custom and text is ignored; without it, text is sent.
        // Both use normal priority.
        if (custom == null) {
            V2TIMManager.getInstance().sendGroupTextMessage(text, service.roomId, V2TIMMessage.V2TIM_PRIORITY_NORMAL, sent);
        } else {
            V2TIMManager.getInstance().sendGroupCustomMessage(custom, service.roomId, V2TIMMessage.V2TIM_PRIORITY_NORMAL, sent);
        }
    }

    /** The room's signalling data for an invitation answer. */
    String signalling() {
        return gson.toJson(service.createSignallingData());
    }

    /** Hears both tracks; the original track's start, progress and completion reach the delegate. */
    public class MusicObserver implements TXAudioEffectManager.TXMusicPlayObserver {
        @Override
        public void onStart(int id, int errCode) {
            // Only the original track's start is reported, and only by the current observer.
            if (id == originalMusicId && musicObserver == this) {
                emit("onMusicStart", "musicId", currentMusicId, "errCode", errCode);
            }
        }

        @Override
        public void onPlayProgress(int id, long curPtsMS, long durationMS) {
            // Progress and completion need musicPlaying, so they stop once playback is marked as
            // stopped.
            if (id == originalMusicId && musicPlaying) {
                emit("onMusicProgress", "musicId", currentMusicId, "progress", curPtsMS, "total", durationMS);
            }
        }

        @Override
        public void onComplete(int id, int errCode) {
            if (id == originalMusicId && musicPlaying) {
                // Cleared before emitting, so a repeated completion for the same track is not
                // reported again.
                setMusicPlaying(false);
                emit("onMusicComplete", "musicId", currentMusicId, "errCode", errCode);
            }
        }
    }
}
