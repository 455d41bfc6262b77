/*
 * Robolectric tests of screen sharing through TXTRTCScreenView. startScreen asks for the
 * microphone, then the camera, each answered through host.permissions. Capture waits until
 * host.overlay grants drawing over other apps. The second test checks that a refused camera still
 * lets the share go ahead.
 */
package com.tx.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.trtc.TRTCCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import im.bridge.core.TRTCModule;

@RunWith(RobolectricTestRunner.class)
public class TXTRTCScreenViewTest {
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        TRTCModule.getInstance(RuntimeEnvironment.getApplication()).exitRoom();
        TRTCCloud.destroySharedInstance();
        // Overlays start out refused, so the share cannot begin until host.overlay(true) is
        // called.
        ShadowSettings.setCanDrawOverlays(false);
        host = ExampleHost.start();
        // videoFps 10 on the component is expected to reach the cloud's encoder settings once
        // sharing starts.
        host.component("TXTRTCScreenView", "s", ExampleHost.json("{appKey:'key',videoFps:10}"));
    }

    @Test
    public void sharesTheScreenWithAudioAndFloatingCamera() throws Exception {
        host.callRef("s", "startScreen", ExampleHost.json("{audio:1,camera:1,appId:1400000001,roomId:9,userId:'alice'}"), "cb:share");
        // The first request, with code 2, is for the microphone. Only after RECORD_AUDIO is
        // granted does the camera request, with code 1, follow.
        assertEquals(2, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.permissions(ExampleHost.json("{'android.permission.RECORD_AUDIO':true}"));
        assertEquals(1, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.permissions(ExampleHost.json("{'android.permission.CAMERA':true}"));
        TRTCCloud cloud = TRTCCloud.sharedInstance(host.activity);
        // Both permissions are granted, but capture still waits for the overlay permission.
        assertFalse(cloud.screenCapture);
        host.overlay(true);

        assertTrue(cloud.screenCapture && cloud.localAudio);
        assertEquals(10, cloud.encParam.videoFps);
        assertEquals(9, cloud.params.roomId);
        assertEquals("onEnterRoom", host.all("s statechange").get(0).getJSONObject("detail").getString("type"));
        // One broadcast receiver is expected while the floating camera is up. The denied-camera
        // test expects none.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        ShadowWindowManagerImpl windows = Shadow.extract(host.activity.getWindowManager());
        int shown = windows.getViews().size();
        host.callRef("s", "stopScreen");
        // stopScreen is expected to remove exactly one window, the floating camera view, and to
        // report onExitRoom.
        assertEquals(shown - 1, windows.getViews().size());
        assertFalse(cloud.screenCapture);
        assertEquals("onExitRoom", host.last("s statechange").getJSONObject("detail").getString("type"));
    }

    @Test
    public void deniedCameraStillSharesWithoutTheFloatingView() throws Exception {
        // RECORD_AUDIO is granted up front, so only the camera is asked for. No audio flag is
        // passed, so local audio stays off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        host.callRef("s", "startScreen", ExampleHost.json("{camera:1,appId:1400000001,roomId:9,userId:'alice'}"), "cb:share");
        host.permissions(ExampleHost.json("{'android.permission.CAMERA':false}"));
        TRTCCloud cloud = TRTCCloud.sharedInstance(host.activity);
        assertTrue(cloud.screenCapture);
        assertFalse(cloud.localAudio);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
