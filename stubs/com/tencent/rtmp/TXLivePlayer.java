// Stand-in for the media engine's live player (a renderer, not rebuilt): it keeps its play state
// and reports the play events of a start on the main thread; it refuses an empty url.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;
    public static final int PLAY_TYPE_VOD_HLS = 3;
    public static final int PLAY_TYPE_VOD_MP4 = 4;
    public static final int PLAY_TYPE_LOCAL_VIDEO = 6;
    public static final int PLAY_EVT_CONNECT_SUCC = 2001;
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_PLAY_END = 2006;

    private final Handler handler = new Handler(Looper.getMainLooper());
    public ITXLivePlayListener listener;
    public int playType = -1;
    public boolean playing;
    public boolean paused;

    public TXLivePlayer(Context context) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    /**
     * The view is ignored, so nothing is drawn; the SDK's player renders the stream into it and
     * applies the render mode and rotation below.
     */
    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setConfig(TXLivePlayConfig config) {
    }

    private void event(int id, String msg) {
        handler.post(() -> {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("EVT_MSG", msg);
                bundle.putLong("EVT_TIME", System.currentTimeMillis());
                listener.onPlayEvent(id, bundle);
            }
        });
    }

    public int startLivePlay(String playUrl, int type) {
        if (TextUtils.isEmpty(playUrl)) {
            return -1;
        }
        playType = type;
        playing = true;
        paused = false;
        event(PLAY_EVT_CONNECT_SUCC, "connected");
        event(PLAY_EVT_PLAY_BEGIN, "play begin");
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        if (playing) {
            playing = false;
            event(PLAY_EVT_PLAY_END, "play end");
        }
        return 0;
    }

    /**
     * Only the flag is set here; the SDK's pause holds the stream's picture and sound.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public int stopRecord() {
        return 0;
    }

    public void setRenderMode(int mode) {
    }

    public void setRenderRotation(int rotation) {
    }
}
