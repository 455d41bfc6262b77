/*
 * Drives the karaoke module by method name through an ExampleHost under Robolectric, with alice
 * logged in and room events recorded under "room". Helpers wrap each call: call() passes raw
 * arguments, ask() passes JSON params with a "cb:<method>" reply name and returns that reply, and
 * code() reads its code. Other users act directly on the IM managers through V2TIMManager.asUser,
 * and tests check the room events that result and the shared TRTCCloud returned by cloud(). setUp
 * resets the shared cloud, the IM login and the module before it adds the delegate and logs in.
 */
package com.tx.trtc;

import static com.tx.trtc.ExampleHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.trtc.TRTCCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import karaoke.sdk.support.trtc.room.impl.KaraokeRoomImpl;
import karaoke.sdk.support.trtc.room.impl.service.signaling.RoomService;
import karaoke.sdk.support.trtc.room.impl.service.signaling.SignallingData;

@RunWith(RobolectricTestRunner.class)
public class TRTCKaraokeModuleTest {
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        // The shared TRTCCloud and the IM login outlive a test, so both are reset before the
        // module's own destroy.
        TRTCCloud.destroySharedInstance();
        V2TIMManager.getInstance().logout(null);
        call("destroy", "cb:destroy");
        // Room events go to the "room" channel, and the addDelegate reply goes to "addDelegate".
        call("addDelegate", "cb:room", "cb:addDelegate");
        assertEquals(0, login("alice").getIntValue("code"));
    }

    private Object call(String method, Object... args) throws Exception {
        return host.call("TRTCKaraokeModule", method, args);
    }

    /** Calls method with params and answers its reply. */
    private JSONObject ask(String method, String params) throws Exception {
        // The reply name is the method name, so host.last(method) reads this call's answer.
        call(method, json(params), "cb:" + method);
        return host.last(method);
    }

    private JSONObject login(String user) throws Exception {
        return ask("login", "{userId:'" + user + "',sdkAppId:1400000001,sdkAppKey:'key'}");
    }

    private int code(String method, String params) throws Exception {
        return ask(method, params).getIntValue("code");
    }

    /**
     * Room events of one type in arrival order, so get(0) is the first event of that type.
     */
    private List<JSONObject> events(String type) {
        return host.all("room").stream().filter(e -> type.equals(e.getString("type"))).collect(Collectors.toList());
    }

    /**
     * createRoom sets this instance's params.roomId, so tests read the room, params and audio
     * fields the module drives from here.
     */
    private TRTCCloud cloud() {
        return TRTCCloud.sharedInstance(host.activity);
    }

    private void createRoom(int roomId) throws Exception {
        // Every room the tests create has four seats, and the seat indices in seats() rely on
        // that.
        assertEquals(0, code("createRoom", "{roomId:" + roomId + ",seatCount:4,roomName:'Song',coverUrl:'c.png'}"));
    }

    /**
     * Builds signaling data with only cmd set and serializes it with Gson, the form that bob's
     * accept and invite payloads take.
     */
    private static String signalling(String cmd) {
        SignallingData data = RoomService.getInstance().createSignallingData();
        data.data.cmd = cmd;
        return new Gson().toJson(data);
    }

    @Test
    public void loginProfileLogout() throws Exception {
        assertEquals("alice", V2TIMManager.getInstance().getLoginUser());
        // The profile set here is what getUserInfoList reports for alice.
        assertEquals(0, code("setSelfProfile", "{userName:'Alice',userAvatar:'a.png'}"));
        assertEquals("Alice", ask("getUserInfoList", "{userIdList:['alice']}").getJSONArray("userInfos").getJSONObject(0).getString("userName"));
        call("logout", "cb:logout");
        assertEquals(0, host.last("logout").getIntValue("code"));
        assertNull(V2TIMManager.getInstance().getLoginUser());
        // After logout, a supplied bad userSig is refused.
        assertEquals(V2TIMManager.ERR_USER_SIG_INVALID, code("login", "{userId:'alice',sdkAppId:1400000001,userSig:'bad'}"));
    }

    @Test
    public void createEnterExitDestroyRooms() throws Exception {
        createRoom(8101);
        // createRoom reports the room info with seatCount 4 and a seat list of four entries.
        assertEquals(4, events("onRoomInfoChange").get(0).getIntValue("seatCount"));
        assertEquals(4, events("onSeatListChange").get(0).getJSONArray("seatInfoList").size());
        assertEquals(8101, cloud().params.roomId);
        // Room 9999 was never created, so only room 8101 comes back.
        JSONObject list = ask("getRoomInfoList", "{roomIdList:[8101,9999]}");
        assertEquals(1, list.getJSONArray("roomInfos").size());
        assertEquals("Song", list.getJSONArray("roomInfos").getJSONObject(0).getString("roomName"));
        assertEquals("alice", list.getJSONArray("roomInfos").getJSONObject(0).getString("ownerId"));
        // Carol enters as audience, and the second room-info event still names alice as owner.
        login("carol");
        assertEquals(0, code("enterRoom", "{roomId:8101}"));
        assertEquals("alice", events("onRoomInfoChange").get(1).getString("ownerId"));
        call("exitRoom", "cb:exitRoom");
        assertEquals(0, host.last("exitRoom").getIntValue("code"));
        assertNull(cloud().room);
        login("alice");
        assertEquals(0, code("enterRoom", "{roomId:8101}"));
        // the owner can't leave the room, only destroy it
        call("exitRoom", "cb:exitRoom");
        // The -1 leaves the owner in the room, so destroyRoom below is what clears cloud().room.
        assertEquals(-1, host.last("exitRoom").getIntValue("code"));
        call("destroyRoom", "cb:destroyRoom");
        assertEquals(0, host.last("destroyRoom").getIntValue("code"));
        assertNull(cloud().room);
        // a room that no longer exists
        assertEquals(V2TIMManager.ERR_GROUP_NOT_FOUND, code("enterRoom", "{roomId:8101}"));
    }

    @Test
    public void seats() throws Exception {
        createRoom(8201);
        // Taking seat 1 starts local audio on the shared cloud.
        assertEquals(0, code("enterSeat", "{seatIndex:1}"));
        assertEquals("alice", events("onAnchorEnterSeat").get(0).getString("userId"));
        assertTrue(cloud().localAudio);
        assertEquals(20, cloud().params.role);
        Map<String, String> seen = new HashMap<>();
        Map<String, String> bobSeat = new HashMap<>();
        // Seats are JSON values stored under per-seat group attribute keys; bob writes seat2 as
        // his, with status 1.
        bobSeat.put("seat2", "{\"status\":1,\"userId\":\"bob\"}");
        // Bob joins group 8201, reads its attributes, then writes his seat directly rather than
        // through the module, idling between steps so each reaches the group before the next.
        V2TIMManager.asUser("bob", () -> {
            V2TIMManager.getInstance().joinGroup("8201", "", null);
            host.idle();
            V2TIMManager.getGroupManager().getGroupAttributes("8201", null, new V2TIMValueCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> attributes) {
                    seen.putAll(attributes);
                }

                @Override
                public void onError(int code, String desc) {
                }
            });
            host.idle();
            V2TIMManager.getGroupManager().setGroupAttributes("8201", new HashMap<>(bobSeat), null);
        });
        host.idle();
        // Alice's seat 1 is stored under the key seat1.
        assertTrue(seen.get("seat1").contains("alice"));
        // The module turns bob's attribute write into onAnchorEnterSeat and his group join into a
        // single onAudienceEnter.
        assertEquals("bob", events("onAnchorEnterSeat").get(1).getString("userId"));
        assertEquals(1, events("onAudienceEnter").size());
        // Seat 2 is taken by bob, so alice can't enter it.
        assertEquals(-1, code("enterSeat", "{seatIndex:2}"));
        assertEquals(0, code("muteSeat", "{seatIndex:2,isMute:true}"));
        assertTrue(events("onSeatMute").get(0).getBooleanValue("isMute"));
        // Kicking bob from seat 2 reports him leaving the seat.
        assertEquals(0, code("kickSeat", "{seatIndex:2}"));
        assertEquals("bob", events("onAnchorLeaveSeat").get(0).getString("userId"));
        assertEquals(0, code("closeSeat", "{seatIndex:3,isClose:true}"));
        assertTrue(events("onSeatClose").get(0).getBooleanValue("isClose"));
        // Seat 3 was closed above, so picking bob onto it fails, while seat 0 is open.
        assertEquals(-1, code("pickSeat", "{seatIndex:3,userId:'bob'}"));
        assertEquals(0, code("pickSeat", "{seatIndex:0,userId:'bob'}"));
        // Muting alice's own seat 1 mutes the cloud's local audio.
        assertEquals(0, code("muteSeat", "{seatIndex:1,isMute:true}"));
        assertTrue(cloud().localAudioMuted);
        call("leaveSeat", "cb:leaveSeat");
        assertEquals(0, host.last("leaveSeat").getIntValue("code"));
        assertFalse(cloud().localAudio);
        // a seat that does not exist
        assertEquals(-1, code("enterSeat", "{seatIndex:9}"));
    }

    @Test
    public void invitations() throws Exception {
        // Bob acts once before the invitation is sent to him.
        V2TIMManager.asUser("bob", () -> { });
        createRoom(8301);
        JSONObject sent = ask("sendInvitation", "{cmd:'pickSeat',userId:'bob',content:'1'}");
        assertEquals(0, sent.getIntValue("code"));
        String inviteId = sent.getString("inviteId");
        // Bob accepts with payload cmd "ok"; after idling, alice's module reports
        // onInviteeAccepted with the same invite id.
        V2TIMManager.asUser("bob", () -> V2TIMManager.getSignalingManager().accept(inviteId, signalling("ok"), null));
        host.idle();
        assertEquals(inviteId, events("onInviteeAccepted").get(0).getString("inviteId"));
        String[] ids = new String[2];
        V2TIMManager.asUser("bob", () -> {
            // Bob sends two takeSeat invitations, and the module reports each as
            // onReceiveNewInvitation carrying the cmd and room 8301.
            ids[0] = V2TIMManager.getSignalingManager().invite("alice", signalling("takeSeat"), true, null, 0, null);
            ids[1] = V2TIMManager.getSignalingManager().invite("alice", signalling("takeSeat"), true, null, 0, null);
        });
        host.idle();
        assertEquals("takeSeat", events("onReceiveNewInvitation").get(0).getString("cmd"));
        assertEquals(8301, events("onReceiveNewInvitation").get(0).getIntValue("roomId"));
        // The first invitation is accepted and the second rejected, and each answers 0.
        assertEquals(0, code("acceptInvitation", "{inviteId:'" + ids[0] + "'}"));
        assertEquals(0, code("rejectInvitation", "{inviteId:'" + ids[1] + "'}"));
        String second = ask("sendInvitation", "{cmd:'pickSeat',userId:'bob'}").getString("inviteId");
        assertEquals(0, code("cancelInvitation", "{inviteId:'" + second + "'}"));
        // An invitation already cancelled can't be cancelled again.
        assertEquals(V2TIMManager.ERR_SDK_SIGNALING_INVALID_INVITE_ID, code("cancelInvitation", "{inviteId:'" + second + "'}"));
    }

    @Test
    public void roomMessages() throws Exception {
        // Before any room exists, sending a room text message answers -1.
        assertEquals(-1, code("sendRoomTextMsg", "{msg:'early'}"));
        createRoom(8401);
        assertEquals(0, code("sendRoomTextMsg", "{msg:'hi'}"));
        assertEquals(0, code("sendRoomCustomMsg", "{cmd:'like',msg:'1'}"));
        // Bob joins group 8401 and sends a text and a custom message directly through IM.
        V2TIMManager.asUser("bob", () -> {
            V2TIMManager.getInstance().joinGroup("8401", "", null);
            V2TIMManager.getInstance().sendGroupTextMessage("hello", "8401", 2, null);
            V2TIMManager.getInstance().sendGroupCustomMessage("{cmd:'gift',message:'rose'}".getBytes(), "8401", 2, null);
        });
        host.idle();
        JSONObject text = events("onRecvRoomTextMsg").get(0);
        assertEquals("hello", text.getString("message"));
        // The event names bob as the sender in userInfo.
        assertEquals("bob", text.getJSONObject("userInfo").getString("userId"));
        assertEquals("rose", events("onRecvRoomCustomMsg").get(0).getString("message"));
    }

    @Test
    public void audio() throws Exception {
        call("startMicrophone");
        assertTrue(cloud().localAudio);
        call("muteLocalAudio", true);
        call("muteRemoteAudio", "bob", true);
        call("muteAllRemoteAudio", true);
        call("setAudioCaptureVolume", 50);
        call("setAudioPlayoutVolume", 60);
        call("setAudioQuality", 1);
        call("setSpeaker", false);
        TRTCCloud cloud = cloud();
        assertTrue(cloud.localAudioMuted && cloud.remoteAudioMuted.get("bob") && cloud.remoteAudioAllMuted);
        assertEquals(50, cloud.captureVolume);
        assertEquals(60, cloud.playoutVolume);
        assertEquals(1, cloud.audioQuality);
        // setSpeaker false leaves audioRoute at 1.
        assertEquals(1, cloud.audioRoute);
        // setAuidoQuality also sets audioQuality: 3 replaces the 1 set above.
        call("setAuidoQuality", 3);
        assertEquals(3, cloud.audioQuality);
        call("stopMicrophone");
        assertFalse(cloud.localAudio);
    }

    @Test
    public void music() throws Exception {
        // A temporary mp3 of 48000 zero bytes serves as both the original and the accompaniment
        // track.
        File song = File.createTempFile("song", ".mp3");
        // 128 kbit/s is 16000 bytes per second, so 48000 bytes give 3000 ms, the total asserted
        // below.
        Files.write(song.toPath(), new byte[48000]);  // 3 s at 128 kbit/s
        String params = "{musicId:7,originalUrl:'" + song + "',accompanyUrl:'" + song + "'}";
        call("startPlayMusic", json(params), "cb:startPlayMusic");
        assertEquals("7", events("onMusicStart").get(0).getString("musicId"));
        assertEquals(0, events("onMusicStart").get(0).getIntValue("errCode"));
        // After one simulated second, progress is 1000 of 3000 ms.
        idleFor(1);
        assertEquals(1000, events("onMusicProgress").get(0).getLongValue("progress"));
        assertEquals(3000, events("onMusicProgress").get(0).getLongValue("total"));
        call("pausePlayMusic", json("{}"), "cb:pause");
        // While paused, two more seconds add no progress event.
        idleFor(2);
        assertEquals(1, events("onMusicProgress").size());
        call("resumePlayMusic", json("{}"), "cb:resume");
        // After resume, one more second brings progress to 2000, so paused time is not counted.
        idleFor(1);
        assertEquals(2000, events("onMusicProgress").get(1).getLongValue("progress"));
        call("stopPlayMusic", json("{}"), "cb:stop");
        assertEquals("7", events("onMusicStopped").get(0).getString("musicId"));
        // After stop, three idle seconds bring no further progress events.
        idleFor(3);
        assertEquals(2, events("onMusicProgress").size());
        call("startPlayMusic", json(params), "cb:startPlayMusic");
        // Replaying and idling three seconds reaches the end, reported as onMusicComplete with
        // errCode 0.
        idleFor(3);
        assertEquals(0, events("onMusicComplete").get(0).getIntValue("errCode"));
    }

    private void idleFor(int seconds) {
        // Advances the main looper by simulated time, so timed progress events fire without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void userInfoList() throws Exception {
        // Bob acts once first, so both alice and bob are found.
        V2TIMManager.asUser("bob", () -> { });
        assertEquals(2, ask("getUserInfoList", "{userIdList:['alice','bob']}").getJSONArray("userInfos").size());
        JSONObject unknown = ask("getUserInfoList", "{userIdList:['nobody']}");
        // An unknown id answers ERR_USER_NOT_FOUND with an empty list.
        assertEquals(V2TIMManager.ERR_USER_NOT_FOUND, unknown.getIntValue("code"));
        assertTrue(unknown.getJSONArray("userInfos").isEmpty());
    }

    @Test
    public void delegateDestroyPermission() throws Exception {
        assertEquals(0, host.last("addDelegate").getIntValue("code"));
        call("removeDelegate", "cb:removeDelegate");
        assertEquals(0, host.last("removeDelegate").getIntValue("code"));
        createRoom(8501);
        // With the delegate removed, creating a room records no room events.
        assertTrue(host.all("room").isEmpty());
        call("checkPermission", 7);
        // The checkPermission argument becomes the request code of the permission request.
        assertEquals(7, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        call("destroy", "cb:destroy");
        assertEquals(0, host.last("destroy").getIntValue("code"));
        // destroy answers 0 and clears KaraokeRoomImpl.sInstance.
        assertNull(KaraokeRoomImpl.sInstance);
    }
}
