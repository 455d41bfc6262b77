// Stand-in for the media engine's music player. It decodes nothing: a file "plays" for its size at
// 128 kbit/s, with a progress report each second on the main thread, so start, progress and
// completion reach the observer in order. A missing file fails to start with -1.
package com.tencent.liteav.audio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TXAudioEffectManager {
    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    public static class AudioMusicParam {
        public int id;
        public String path;
        /**
         * Not read in this stub, which only plays locally; in the SDK it also sends the music to
         * the remote audience.
         */
        public boolean publish;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    private static final long TICK_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, TXMusicPlayObserver> observers = new HashMap<>();
    /** Music now playing or paused, by id: its position and length in ms. */
    public final Map<Integer, long[]> playing = new HashMap<>();
    public final Map<Integer, Boolean> paused = new HashMap<>();

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        observers.put(id, observer);
    }

    public boolean startPlayMusic(AudioMusicParam param) {
        stopPlayMusic(param.id);
        File file = new File(param.path == null ? "" : param.path);
        int id = param.id;
        if (!file.isFile()) {
            handler.post(() -> tell(id, o -> o.onStart(id, -1)));
            return false;
        }
        long[] track = {0, Math.max(TICK_MS, file.length() / 16)};
        playing.put(id, track);
        paused.put(id, false);
        handler.post(() -> tell(id, o -> o.onStart(id, 0)));
        handler.postDelayed(tick(id, track), TICK_MS);
        return true;
    }

    private Runnable tick(int id, long[] track) {
        return new Runnable() {
            @Override
            public void run() {
                if (playing.get(id) != track) {
                    return;
                }
                if (!paused.get(id)) {
                    track[0] = Math.min(track[1], track[0] + TICK_MS);
                    tell(id, o -> o.onPlayProgress(id, track[0], track[1]));
                    if (track[0] >= track[1]) {
                        playing.remove(id);
                        tell(id, o -> o.onComplete(id, 0));
                        return;
                    }
                }
                handler.postDelayed(this, TICK_MS);
            }
        };
    }

    private interface Call {
        void on(TXMusicPlayObserver observer);
    }

    private void tell(int id, Call call) {
        TXMusicPlayObserver observer = observers.get(id);
        if (observer != null) {
            call.on(observer);
        }
    }

    public void stopPlayMusic(int id) {
        playing.remove(id);
    }

    public void pausePlayMusic(int id) {
        if (playing.containsKey(id)) {
            paused.put(id, true);
        }
    }

    public void resumePlayMusic(int id) {
        if (playing.containsKey(id)) {
            paused.put(id, false);
        }
    }
}
