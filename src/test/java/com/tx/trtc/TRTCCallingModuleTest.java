/*
 * Drives the calling module through an ExampleHost under Robolectric, with alice logged in on the
 * module side while bob and carol act directly through the IM signaling manager or a second
 * TRTCCloud. Each test calls module methods by name, then checks delegate events recorded under
 * "delegate", replies recorded under their "cb:" names, and fields of the TRTCCallingController
 * and its TRTCCloud. Signaling steps taken as another user run through as(), which idles the host
 * so the module's reactions are recorded before the next assertion. bobEnters() gives bob his own
 * room connection and logs what he hears into bobHeard.
 */
package com.tx.trtc;

import static com.tx.trtc.ExampleHost.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import trtc.calling.common.model.core.CallingFactory;
import trtc.calling.common.model.core.impl.TRTCCallingController;

@RunWith(RobolectricTestRunner.class)
public class TRTCCallingModuleTest {
    /**
     * App id shared by alice's logins and by bob's TRTCParams in bobEnters, so both sides use the
     * same application.
     */
    private static final int APP = 1400000001;
    private static final String M = "TRTCCallingModule";
    private ExampleHost host;
    /**
     * Taken from CallingFactory in setUp and cast, so tests can read callIds, roomId, sessionId
     * and the cloud behind the module.
     */
    private TRTCCallingController controller;
    /**
     * Room events bob's connection hears, as "enter <user>" or "leave <user>"; JUnit makes a new
     * test object for each test, so every test starts with it empty.
     */
    private final List<String> bobHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        controller = (TRTCCallingController) CallingFactory.getInstance(host.activity);
        // Clears the controller's IM-initialized flag before logout and login, so setUp's login
        // begins from the same controller state in every test.
        controller.isImInitialized = false;
        // Logs out first, so the login below runs from a logged-out state even if an earlier test
        // left alice signed in.
        host.call(M, "logout", "cb:logout");
        // Bob and carol each run once with an empty action, so both have acted as users before any
        // test invites them or acts as them.
        V2TIMManager.asUser("bob", () -> { });
        V2TIMManager.asUser("carol", () -> { });
        // Logs alice in with sdkAppId and sdkAppKey rather than a userSig; the reply lands under
        // "login".
        host.call(M, "login", json("{userId:'alice', sdkAppId:" + APP + ", sdkAppKey:'key'}"), "cb:login");
        // Delegate events go to the "delegate" channel that events() reads; the addDelegate reply
        // goes to "added".
        host.call(M, "addDelegate", "cb:delegate", "cb:added");
    }

    /**
     * Keeps only the type of each delegate event, in arrival order, so tests can compare whole
     * sequences.
     */
    private List<String> events() {
        return host.all("delegate").stream().map(e -> e.getString("type")).collect(Collectors.toList());
    }

    @Test
    public void loginMakesSigThenLogout() throws Exception {
        assertEquals(0, host.last("login").getIntValue("code"));
        assertEquals("alice", V2TIMManager.getInstance().getLoginUser());
        // A second login as alice with extra businessId and token still answers 0.
        host.call(M, "login", json("{userId:'alice', sdkAppId:" + APP + ", sdkAppKey:'key', businessId:7, token:'t'}"), "cb:again");
        assertEquals(0, host.last("again").getIntValue("code"));
        // A caller-supplied userSig for dave is refused with ERR_USER_SIG_INVALID.
        host.call(M, "login", json("{userId:'dave', sdkAppId:" + APP + ", userSig:'forged'}"), "cb:forged");
        assertEquals(V2TIMManager.ERR_USER_SIG_INVALID, host.last("forged").getIntValue("code"));
        // Without a userId the login answers -1.
        host.call(M, "login", json("{sdkAppId:" + APP + ", sdkAppKey:'key'}"), "cb:noUser");
        assertEquals(-1, host.last("noUser").getIntValue("code"));
        host.call(M, "logout", "cb:logout");
        assertEquals(0, host.last("logout").getIntValue("code"));
        assertNull(V2TIMManager.getInstance().getLoginUser());
        // Resets the token left on the controller by the login that passed token:'t'.
        controller.token = null;
    }

    @Test
    public void removedDelegateHearsNothing() throws Exception {
        assertEquals(0, host.last("added").getIntValue("code"));
        host.call(M, "removeDelegate", "cb:removed");
        assertEquals(0, host.last("removed").getIntValue("code"));
        // Bob's invitation to alice goes out after removal, and an empty event list shows the
        // module no longer forwards events to the delegate.
        as("bob", (s, cb) -> s.invite("alice", "{\"call_type\":1,\"room_id\":5,\"call_action\":1}", false, null, 30, cb));
        assertTrue(events().isEmpty());
    }

    @Test
    public void initAndPermissions() throws Exception {
        host.call(M, "init", "cb:init");
        assertEquals(0, host.last("init").getIntValue("code"));
        // init asks for camera and microphone in a single request, in this order.
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        host.call(M, "requestPermission", json("{permission:['android.permission.CAMERA']}"), "cb:perm");
        // The host answers the pending request, and the reply lists CAMERA with grantResult 0.
        host.permissions(json("{'android.permission.CAMERA':true}"));
        JSONObject granted = host.last("perm").getJSONArray("granted").getJSONObject(0);
        assertEquals("android.permission.CAMERA", granted.getString("permission"));
        assertEquals(0, granted.getIntValue("grantResult"));
        // Because CAMERA is already granted, checkPermission asks only for RECORD_AUDIO.
        host.call(M, "checkPermission");
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO"},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void singleCallAcceptedThenHungUp() throws Exception {
        // The module records bob's invite id in callIds and lists bob as still being invited.
        host.call(M, "call", json("{userId:'bob', type:2, roomId:4321}"));
        String inviteId = controller.callIds.get("bob");
        assertEquals(Arrays.asList("bob"), controller.invitingUserIds);
        // as() returns 0 because bob's accept reached onSuccess; call_action 7 marks the accept
        // payload.
        assertEquals(0, as("bob", (s, cb) -> s.accept(inviteId, "{\"call_action\":7}", cb)));
        // Bob joins room 4321, the roomId passed to call, so alice and bob share a room.
        TRTCCloud bob = bobEnters(4321);
        // a second caller hears that alice is busy: the invitation is answered, not left pending
        String[] busy = new String[1];
        as("carol", (s, cb) -> busy[0] = s.invite("alice", "{\"call_type\":1,\"room_id\":9,\"call_action\":1}", false, null, 30, cb));
        // The cancel fails with the invalid-invite code, which shows the invitation is no longer
        // pending.
        assertEquals(V2TIMManager.ERR_SDK_SIGNALING_INVALID_INVITE_ID, as("carol", (s, cb) -> s.cancel(busy[0], "", cb)));
        // Carol's invitation adds no event: only bob's accept and his entry reach the delegate.
        assertEquals(Arrays.asList("onUserAccept", "onUserEnter"), events());
        host.call(M, "hangup");
        // Hangup takes alice out of the room, and bob hears her leave.
        assertEquals(Arrays.asList("enter alice", "leave alice"), bobHeard);
        bob.exitRoom();
        // hanging up before an answer cancels the invitation
        host.call(M, "call", json("{userId:'bob', type:1}"));
        String second = controller.callIds.get("bob");
        host.call(M, "hangup");
        // The accept fails because hangup already cancelled the invitation.
        assertEquals(V2TIMManager.ERR_SDK_SIGNALING_INVALID_INVITE_ID, as("bob", (s, cb) -> s.accept(second, "", cb)));
    }

    @Test
    public void calleeRejectsIsBusyOrDoesNotAnswer() throws Exception {
        host.call(M, "call", json("{userId:'bob', type:1}"));
        // A reject payload with call_action 3 yields onReject and one with 6 yields onLineBusy,
        // each followed by onCallEnd.
        as("bob", (s, cb) -> s.reject(controller.callIds.get("bob"), "{\"call_action\":3}", cb));
        host.call(M, "call", json("{userId:'bob', type:1}"));
        as("bob", (s, cb) -> s.reject(controller.callIds.get("bob"), "{\"call_action\":6}", cb));
        host.call(M, "call", json("{userId:'bob', type:1}"));
        // Advances the main looper 31 seconds with no answer to the third call, long enough for
        // onNoResp and onCallEnd to be posted.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Arrays.asList("onReject", "onCallEnd", "onLineBusy", "onCallEnd", "onNoResp", "onCallEnd"), events());
        // Once all three calls have ended, the cloud is in no room.
        assertNull(controller.trtcCloud.room);
    }

    @Test
    public void incomingCallAcceptedOrRejected() throws Exception {
        String[] id = new String[1];
        // Bob invites with call_type 2 and room_id 777; the module reports this as onInvited with
        // callType 2.
        as("bob", (s, cb) -> id[0] = s.invite("alice", "{\"call_type\":2,\"room_id\":777,\"call_action\":1}", false, null, 30, cb));
        JSONObject invited = host.last("delegate");
        assertEquals("onInvited", invited.getString("type"));
        assertEquals(2, invited.getIntValue("callType"));
        // Bob is already in room 777 before alice accepts, so he hears her enter when she accepts.
        TRTCCloud bob = bobEnters(777);
        host.call(M, "accept");
        assertEquals(Arrays.asList("enter alice"), bobHeard);
        bob.exitRoom();
        // Bob leaving ends the call on alice's side once the looper runs: onUserLeave, then
        // onCallEnd.
        host.idle();
        assertEquals(Arrays.asList("onInvited", "onUserEnter", "onUserLeave", "onCallEnd"), events());
        // After the call ends, the controller still holds the accepted invitation's id as its
        // session id.
        assertEquals(id[0], controller.sessionId);
        as("bob", (s, cb) -> id[0] = s.invite("alice", "{\"call_type\":1,\"room_id\":778,\"call_action\":1}", false, null, 30, cb));
        host.call(M, "reject");
        // Reject answers the invitation, so bob can no longer cancel it.
        assertEquals(V2TIMManager.ERR_SDK_SIGNALING_INVALID_INVITE_ID, as("bob", (s, cb) -> s.cancel(id[0], "", cb)));
    }

    @Test
    public void groupCallAndGroupHangup() throws Exception {
        // Alice creates the group, then bob and carol join it, so all three are members for
        // groupCall.
        V2TIMManager.getInstance().createGroup("Meeting", "call-group", "calls", null);
        for (String user : new String[]{"bob", "carol"}) {
            V2TIMManager.asUser(user, () -> V2TIMManager.getInstance().joinGroup("call-group", "", null));
        }
        // the room of an earlier call is for that call only
        host.call(M, "call", json("{userId:'bob', type:2, roomId:4321}"));
        // Hangs up the single call at once; the group call below must not reuse room 4321.
        host.call(M, "hangup");
        host.call(M, "groupCall", json("{groupId:'call-group', userIdList:['bob','carol'], type:2}"));
        assertNotEquals(4321, controller.roomId);
        // A group invitation is stored in callIds under the empty-string key, not under a user id.
        String inviteId = controller.callIds.get("");
        // Carol rejects and bob accepts the same invitation, and the events arrive in that order.
        as("carol", (s, cb) -> s.reject(inviteId, "{\"call_action\":3}", cb));
        as("bob", (s, cb) -> s.accept(inviteId, "{\"call_action\":7}", cb));
        TRTCCloud bob = bobEnters(controller.roomId);
        assertEquals(Arrays.asList("onReject", "onUserAccept", "onUserEnter"), events());
        host.call(M, "hangup");
        assertEquals(Arrays.asList("enter alice", "leave alice"), bobHeard);
        bob.exitRoom();
        // nobody answered yet: the group's invitation is cancelled
        host.call(M, "groupCall", json("{groupId:'call-group', userIdList:['bob'], type:2}"));
        String second = controller.callIds.get("");
        // With no answer yet, hangup cancels the group invitation, so bob's accept fails.
        host.call(M, "hangup");
        assertEquals(V2TIMManager.ERR_SDK_SIGNALING_INVALID_INVITE_ID, as("bob", (s, cb) -> s.accept(second, "", cb)));
    }

    @Test
    public void cameraMicSpeakerRemoteViews() throws Exception {
        // Registers two TXPlayView components, named local and remote, for the camera and
        // remote-view calls to draw into.
        host.component("TXPlayView", "local", new JSONObject());
        host.component("TXPlayView", "remote", new JSONObject());
        TRTCCloud cloud = controller.trtcCloud;
        // true opens the front camera and starts local preview into the view named local.
        host.call(M, "openCamera", true, "local");
        assertTrue(cloud.localPreview && cloud.frontCamera);
        // Two calls with false leave the back camera in use, so the argument sets the camera
        // rather than toggling it.
        host.call(M, "switchCamera", false);
        host.call(M, "switchCamera", false);
        assertFalse(cloud.frontCamera);
        host.call(M, "setMicMute", true);
        assertTrue(cloud.localAudioMuted);
        // Turning hands-free off routes audio to the earpiece.
        host.call(M, "setHandsFree", false);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud.audioRoute);
        host.call(M, "startRemoteView", "bob", "remote");
        assertTrue(cloud.remoteViews.containsKey("bob"));
        // Rotation 90, fill mode 1 and mirror type 2 reach the cloud's render params for bob
        // unchanged.
        host.call(M, "setRemoteRenderParams", json("{userId:'bob', rotation:90, fillMode:1, mirrorType:2}"));
        TRTCCloudDef.TRTCRenderParams params = cloud.renderParams.get("bob/0");
        assertEquals(Arrays.asList(90, 1, 2), Arrays.asList(params.rotation, params.fillMode, params.mirrorType));
        host.call(M, "stopRemoteView", "bob");
        host.call(M, "closeCamera");
        host.call(M, "setMicMute", false);
        assertTrue(cloud.remoteViews.isEmpty() && !cloud.localPreview);
    }

    @Test
    public void snapshotWritesPng() throws Exception {
        host.component("TXPlayView", "local", new JSONObject());
        host.call(M, "openCamera", true, "local");
        host.call(M, "snapshotVideo", json("{}"), "cb:snap");
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, idling the host each
        // time so a posted reply is delivered.
        for (int i = 0; i < 100 && host.last("snap") == null; i++) {
            Thread.sleep(50);
            host.idle();
        }
        File file = new File(host.last("snap").getString("path"));
        byte[] png = Files.readAllBytes(file.toPath());
        // A PNG file starts with one byte followed by the ASCII letters PNG, so bytes 1 to 3
        // identify the format.
        assertEquals("PNG", new String(png, 1, 3));
        file.delete();
        // A user with no view gets a reply with no path.
        host.call(M, "snapshotVideo", json("{userId:'nobody'}"), "cb:none");
        assertNull(host.last("none").getString("path"));
        host.call(M, "closeCamera");
    }

    @Test
    public void overlayPermission() throws Exception {
        host.call(M, "requestOverlay", "cb:overlay");
        // No reply exists until the overlay permission is answered.
        assertNull(host.last("overlay"));
        host.overlay(false);
        // A denial answers -1, and a grant on the second request answers 0.
        assertEquals(-1, host.last("overlay").getIntValue("code"));
        host.call(M, "requestOverlay", "cb:overlay");
        host.overlay(true);
        assertEquals(0, host.last("overlay").getIntValue("code"));
    }

    @Test
    public void screenOnAndOff() throws Exception {
        host.call(M, "screenOn", "cb:screen");
        // screenOn starts exactly one activity, of class TRTC, and answers 0.
        assertEquals(Arrays.asList(TRTC.class.getName()), host.started);
        assertEquals(0, host.last("screen").getIntValue("code"));
        // The started activity is the single entry in the controller's static activityMap.
        Activity screen = TRTCCallingController.activityMap.values().iterator().next();
        host.call(M, "screenOff", "cb:off");
        assertEquals(0, host.last("off").getIntValue("code"));
        assertTrue(screen.isFinishing());
        // activityMap is static, so it is cleared to keep this activity out of later tests.
        TRTCCallingController.activityMap.clear();
    }

    @Test
    public void destroyLeavesRoomAndStopsListening() throws Exception {
        host.call(M, "call", json("{userId:'bob', type:2}"));
        host.call(M, "destroy", "cb:destroy");
        assertEquals(0, host.last("destroy").getIntValue("code"));
        // A destroy during an outgoing call leaves the room and stops local audio.
        assertNull(controller.trtcCloud.room);
        assertFalse(controller.trtcCloud.localAudio);
        as("carol", (s, cb) -> s.invite("alice", "{\"call_type\":1,\"room_id\":9,\"call_action\":1}", false, null, 30, cb));
        // The list is empty: neither the outgoing call nor carol's later invitation reached the
        // delegate.
        assertEquals(Arrays.asList(), events());
    }

    /** Plays user; answers the error code the callback got (0 on success). */
    private int as(String user, BiConsumer<V2TIMSignalingManager, V2TIMCallback> action) {
        // An array holds the code because the anonymous callback can only capture effectively
        // final locals; it stays 0 when onSuccess runs or when no callback arrives.
        int[] code = {0};
        V2TIMManager.asUser(user, () -> action.accept(V2TIMManager.getSignalingManager(), new V2TIMCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int c, String desc) {
                code[0] = c;
            }
        }));
        // Idles the host so the signaling reactions and the callback have run before the code is
        // read.
        host.idle();
        return code[0];
    }

    /**
     * Gives bob a separate TRTCCloud on the host activity whose listener records others entering
     * and leaving into bobHeard, enters the given room in the video-call scene, and idles so the
     * entry is seen before it returns.
     */
    private TRTCCloud bobEnters(int roomId) {
        TRTCCloud bob = new TRTCCloud(host.activity);
        bob.setListener(new TRTCCloudListener() {
            @Override
            public void onRemoteUserEnterRoom(String userId) {
                bobHeard.add("enter " + userId);
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                bobHeard.add("leave " + userId);
            }
        });
        bob.enterRoom(new TRTCCloudDef.TRTCParams(APP, "bob", "sig", roomId, "", ""), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        host.idle();
        return bob;
    }
}
