/*
 * Robolectric tests that build a TXAVPlayer component through ExampleHost and pull its private
 * mLivePlayer out by reflection. They check that the url prop and ref calls reach that player and
 * that statechange events reach the host. Each helper call builds a new component under the ref it
 * is given.
 */
package com.tx.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.rtmp.TXLivePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TXAVPlayerTest {
    private ExampleHost host;
    private TXLivePlayer player;
    /**
     * Holds the component built by the latest player() call. The first test casts it for
     * onActivityDestroy, which works only because setUp's "p" is the last one built there.
     */
    private Object view;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        // Every test starts with "p" playing an rtmp URL, which the first test expects to give
        // PLAY_TYPE_LIVE_RTMP and a PLAY_EVT_PLAY_BEGIN event.
        player = player("p", "{playModel:1,playRotation:90,url:'rtmp://live/s'}");
    }

    private TXLivePlayer player(String ref, String props) throws Exception {
        view = host.component("TXAVPlayer", ref, ExampleHost.json(props));
        // The field name must match TXAVPlayer's private field; renaming it there makes every test
        // fail here with NoSuchFieldException.
        Field field = TXAVPlayer.class.getDeclaredField("mLivePlayer");
        field.setAccessible(true);
        return (TXLivePlayer) field.get(view);
    }

    @Test
    public void playsTheUrlPropAndReportsEvents() throws Exception {
        assertEquals(TXLivePlayer.PLAY_TYPE_LIVE_RTMP, player.playType);
        assertEquals(TXLivePlayer.PLAY_EVT_PLAY_BEGIN, host.last("p statechange").getJSONObject("detail").getIntValue("EvtID"));

        host.callRef("p", "pause");
        assertTrue(player.paused);
        host.callRef("p", "resume");
        assertFalse(player.paused);
        host.callRef("p", "startPlayWithUrl", "http://vod/a.m3u8", TXLivePlayer.PLAY_TYPE_VOD_HLS);
        assertEquals(TXLivePlayer.PLAY_TYPE_VOD_HLS, player.playType);
        host.callRef("p", "stopPlay");
        assertFalse(player.playing);
        // Counts the events so far, because one startPlay is expected to add exactly two
        // statechange events.
        int events = host.all("p statechange").size();
        host.callRef("p", "startPlay");
        assertEquals(events + 2, host.all("p statechange").size());
        ((TXAVPlayer) view).onActivityDestroy();
        // Playback was restarted just above, so this checks that onActivityDestroy itself stops
        // the player.
        assertFalse(player.playing);
    }

    @Test
    public void playTypeFollowsTheUrl() throws Exception {
        // The two arrays pair up by index. For example, i = 0 builds "p0" with an http .flv URL
        // and expects PLAY_TYPE_LIVE_FLV, while a bare file path expects PLAY_TYPE_LOCAL_VIDEO.
        String[] urls = {"http://live/a.flv", "https://vod/a.m3u8", "https://vod/a.mp4", "/sdcard/a.mp4"};
        int[] types = {TXLivePlayer.PLAY_TYPE_LIVE_FLV, TXLivePlayer.PLAY_TYPE_VOD_HLS, TXLivePlayer.PLAY_TYPE_VOD_MP4, TXLivePlayer.PLAY_TYPE_LOCAL_VIDEO};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(types[i], player("p" + i, "{url:'" + urls[i] + "'}").playType);
        }
        // An ftp URL is expected to leave the player stopped and fire no statechange for "bad".
        assertFalse(player("bad", "{url:'ftp://x/a.mp4'}").playing);
        assertTrue(host.all("bad statechange").isEmpty());
    }
}
