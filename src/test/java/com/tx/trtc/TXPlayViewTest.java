/*
 * Robolectric tests that drive the TXPlayView component through ExampleHost by props and ref
 * calls. They read the outcome from fields of the shared TRTCCloud and from answers that the host
 * records under a callback name or under "<ref> statechange". Component "v" supplies the room
 * credentials that later enterRoom calls reuse. Permission grants are fed back through
 * host.permissions, so the order of asks can be tested.
 */
package com.tx.trtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ui.component.WXComponent;
import com.tencent.trtc.TRTCCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import im.bridge.core.TRTCModule;

@RunWith(RobolectricTestRunner.class)
public class TXPlayViewTest {
    private ExampleHost host;
    private WXComponent view;

    @Before
    public void setUp() throws Exception {
        // TRTCModule and TRTCCloud are reached through shared instances. Leaving the room and
        // destroying the cloud before each test keeps state from an earlier test out of the next.
        TRTCModule.getInstance(RuntimeEnvironment.getApplication()).exitRoom();
        TRTCCloud.destroySharedInstance();
        host = ExampleHost.start();
        // These props act as room defaults: enterRoom with an empty object is expected to succeed,
        // while an enterRoom argument such as roomId 8 or an empty userSig overrides them.
        view = host.component("TXPlayView", "v", ExampleHost.json("{appId:1400000001,userId:'alice',userSig:'sig',roomId:7}"));
    }

    private TRTCCloud cloud() {
        return TRTCCloud.sharedInstance(host.activity);
    }

    @Test
    public void entersJoinsAndLeavesTheRoom() throws Exception {
        // The answers to "cb:room" are read back through host.last("room"). A successful entry is
        // expected to report onEnterRoom with a positive code and to copy roomId and videoFps into
        // the cloud's params and encoder settings.
        host.callRef("v", "enterRoom", ExampleHost.json("{roomId:8,videoFps:20}"), "cb:room");
        assertEquals("onEnterRoom", host.last("room").getString("type"));
        assertTrue(host.last("room").getLongValue("code") > 0);
        assertEquals(8, cloud().params.roomId);
        assertEquals(20, cloud().encParam.videoFps);

        // Unlike enterRoom, joinRoom and leaveRoom are expected to answer through the component's
        // statechange event, not a callback.
        host.callRef("v", "joinRoom");
        assertEquals("onEnterRoom", host.last("v statechange").getJSONObject("detail").getString("type"));
        host.callRef("v", "leaveRoom");
        assertEquals("onExitRoom", host.last("v statechange").getJSONObject("detail").getString("type"));
    }

    @Test
    public void roomWithoutSigOrKeyIsRefused() throws Exception {
        // An empty userSig replaces the prop's 'sig'. The first answer must be "error" with a
        // negative code, and no room may be entered.
        host.callRef("v", "enterRoom", ExampleHost.json("{userSig:''}"), "cb:room");
        assertEquals("error", host.all("room").get(0).getString("type"));
        assertTrue(host.last("room").getLongValue("code") < 0);
        assertNull(cloud().room);
    }

    @Test
    public void previewAsksForCameraThenMicrophone() throws Exception {
        // The preview must wait: nothing starts until CAMERA is granted. Only then does it draw
        // into v's host view. RECORD_AUDIO is granted afterwards and turns on the local audio
        // asked for by component "a".
        host.callRef("v", "startLocalPreview");
        assertFalse(cloud().localPreview);
        host.component("TXPlayView", "a", ExampleHost.json("{enableLocalAudio:true}"));
        host.permissions(ExampleHost.json("{'android.permission.CAMERA':true}"));
        assertTrue(cloud().localPreview);
        assertSame(view.getHostView(), cloud().localView);
        host.permissions(ExampleHost.json("{'android.permission.RECORD_AUDIO':true}"));
        assertTrue(cloud().localAudio);

        // The camera starts at the front, so switchCamera is expected to leave frontCamera false,
        // and startFrontCamera sets it back.
        host.callRef("v", "switchCamera");
        assertFalse(cloud().frontCamera);
        host.callRef("v", "startFrontCamera");
        assertTrue(cloud().frontCamera);
        host.callRef("v", "stopLocalPreview");
        assertFalse(cloud().localPreview);
    }

    @Test
    public void remoteAndSubStreamViews() throws Exception {
        host.component("TXPlayView", "r", ExampleHost.json("{remoteUserId:'bob',remoteSubStreamUserId:'carol'}"));
        assertTrue(cloud().remoteViews.containsKey("bob"));
        // No fill mode is given for carol's sub-stream, so 0 is expected.
        assertEquals(0, (int) cloud().subStreamFillModes.get("carol"));
        host.callRef("r", "stopRemoteSubStreamView", "carol");
        host.callRef("r", "stopRemoteView", "bob");
        assertTrue(cloud().remoteViews.isEmpty() && cloud().remoteSubViews.isEmpty());
    }

    @Test
    public void encoderMirrorAndBeautyProps() throws Exception {
        // videoResolution passes straight to the encoder. beatyStyle 1 and beauty 5 fill the first
        // two of four beauty values, leaving the others 0. A filter file that does not exist is
        // expected to set no filter.
        host.component("TXPlayView", "e", ExampleHost.json("{videoResolution:112,mirror:true,beatyStyle:1,beauty:5,filterFileName:'none.png'}"));
        assertEquals(112, cloud().encParam.videoResolution);
        assertTrue(cloud().encoderMirror);
        assertArrayEquals(new int[]{1, 5, 0, 0}, cloud().beautyStyle);
        assertNull(cloud().getBeautyManager().filter);
    }

    @Test
    public void cloudMixLaysTilesOutFromTheResolution() throws Exception {
        // Five entries give six mix users, so index 0 is an extra user ahead of the listed ones.
        // Carol sits at index 2 and keeps her explicit width of 3. Bob at index 1 and dan at index
        // 5 have no coordinates, so their x and y are the component's own layout from the
        // resolution. The numbers asserted here pin that layout.
        host.callRef("v", "enterRoom", new JSONObject(), "cb:room");
        host.component("TXPlayView", "m", ExampleHost.json("{userId:'alice',roomId:7,txAppId:125,cloudMixtures:'[{\"userId\":\"bob\"},{\"userId\":\"carol\",\"x\":1,\"y\":2,\"w\":3,\"h\":4},{},{},{\"userId\":\"dan\"}]'}"));
        assertEquals(368, cloud().mixConfig.videoWidth);
        assertEquals(6, cloud().mixConfig.mixUsers.size());
        assertEquals(273, cloud().mixConfig.mixUsers.get(1).x);
        assertEquals(430, cloud().mixConfig.mixUsers.get(1).y);
        assertEquals(3, cloud().mixConfig.mixUsers.get(2).width);
        assertEquals(5, cloud().mixConfig.mixUsers.get(5).x);
        assertEquals(270, cloud().mixConfig.mixUsers.get(5).y);
        assertEquals(0, host.last("room").getIntValue("status"));
    }

    @Test
    public void backgroundMusicReportsProgressAndPauses() throws Exception {
        // The file holds 32000 zero bytes. The main looper is advanced only by idleFor, so
        // progress moves only there.
        File song = File.createTempFile("bgm", ".mp3");
        Files.write(song.toPath(), new byte[32000]);
        host.callRef("v", "enterRoom", new JSONObject(), "cb:room");
        host.callRef("v", "playBGM", song.getPath());
        assertEquals(0, host.last("room").getIntValue("code"));
        assertEquals("onBGMStart", host.last("room").getString("type"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of play reports progress 1000. Three paused seconds leave it at 1000, and one
        // more second after resume is expected to reach onBGMComplete.
        assertEquals(1000, host.last("room").getLongValue("progress"));
        host.callRef("v", "pauseBGM");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1000, host.last("room").getLongValue("progress"));
        host.callRef("v", "resumeBGM");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onBGMComplete", host.last("room").getString("type"));
    }

    @Test
    public void audioEffectsAndVolumeEvaluation() throws Exception {
        // Effect 3 is expected to be published and to follow its volume and pause calls.
        // stopAudioEffect removes it from the cloud entirely.
        host.callRef("v", "playAudioEffect", ExampleHost.json("{effectId:3,path:'/a.mp3',loopCount:2}"));
        assertTrue(cloud().audioEffects.get(3).publish);
        host.callRef("v", "setAudioEffectVolume", 3, 40);
        assertEquals(40, cloud().audioEffects.get(3).volume);
        host.callRef("v", "pauseAudioEffect", 3);
        assertTrue(cloud().pausedEffects.get(3));
        host.callRef("v", "stopAudioEffect", 3);
        assertTrue(cloud().audioEffects.isEmpty());

        host.component("TXPlayView", "vol", ExampleHost.json("{volumeEvaluation:300}"));
        // A second component with volumeEvaluation 0 must not replace the 300 interval that "vol"
        // set.
        host.component("TXPlayView", "vol0", ExampleHost.json("{volumeEvaluation:0}"));
        assertEquals(300, cloud().volumeInterval);
    }

    @Test
    public void localRecordingAnswersItsPath() throws Exception {
        host.callRef("v", "enterRoom", new JSONObject(), "cb:room");
        // The recording answers twice: "cb:rec" gets the path, and the room callback gets
        // onLocalRecordBegin with the same path as storagePath.
        host.callRef("v", "startLocalRecording", ExampleHost.json("{path:'/tmp/rec.mp4',recordType:1}"), "cb:rec");
        assertEquals("/tmp/rec.mp4", host.last("rec").getString("path"));
        assertEquals(1, cloud().recording.recordType);
        assertEquals("onLocalRecordBegin", host.last("room").getString("type"));
        assertEquals("/tmp/rec.mp4", host.last("room").getString("storagePath"));
    }
}
