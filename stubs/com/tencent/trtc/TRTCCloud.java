// Stand-in for the media engine (a device and renderer, not rebuilt): it keeps the state it is
// given and answers on the main thread as the engine does for local actions. Clouds that enter
// the same room see each other enter, publish and leave. A second user in one process is a second
// TRTCCloud built with the public constructor.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TRTCCloud {
    public interface BGMNotify {
        void onBGMStart(int errCode);

        void onBGMProgress(long progress, long duration);

        void onBGMComplete(int err);
    }

    public static final int ERR_ENTER_ROOM_PARAM_NULL = -3316;
    static final int BGM_ID = Integer.MAX_VALUE;
    private static final Map<String, Map<String, TRTCCloud>> rooms = new HashMap<>();
    private static TRTCCloud sInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    public TRTCCloudListener listener;
    public TRTCCloudDef.TRTCParams params;
    public String room;
    public TXCloudVideoView localView;
    public boolean frontCamera = true;
    public boolean localPreview;
    public boolean localAudio;
    public boolean localAudioMuted;
    public boolean screenCapture;
    public boolean remoteAudioAllMuted;
    public boolean encoderMirror;
    public int audioRoute;
    public int audioQuality;
    public int captureVolume = 100;
    public int playoutVolume = 100;
    public int volumeInterval;
    public int[] beautyStyle;
    public TRTCCloudDef.TRTCVideoEncParam encParam;
    public TRTCCloudDef.TRTCTranscodingConfig mixConfig;
    public TRTCCloudDef.TRTCLocalRecordingParams recording;
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    public final Map<String, TXCloudVideoView> remoteSubViews = new HashMap<>();
    public final Map<String, Integer> subStreamFillModes = new HashMap<>();
    public final Map<String, TRTCCloudDef.TRTCRenderParams> renderParams = new HashMap<>();
    public final Map<String, Boolean> remoteAudioMuted = new HashMap<>();
    public final Map<Integer, TRTCCloudDef.TRTCAudioEffectParam> audioEffects = new LinkedHashMap<>();
    public final Map<Integer, Boolean> pausedEffects = new HashMap<>();
    public int allEffectsVolume = 100;

    public TRTCCloud(Context context) {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud(context);
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.leave();
            sInstance.localPreview = sInstance.localAudio = sInstance.screenCapture = false;
            sInstance = null;
        }
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    private interface Event {
        void on(TRTCCloudListener listener);
    }

    private void post(Event event) {
        handler.post(() -> {
            if (listener != null) {
                event.on(listener);
            }
        });
    }

    /** Tells the other clouds in this cloud's room. */
    private void others(Event event) {
        if (room == null) {
            return;
        }
        for (TRTCCloud other : rooms.get(room).values()) {
            if (other != this) {
                other.post(event);
            }
        }
    }

    /**
     * The real engine checks userSig against its servers; here any non-empty string is accepted,
     * so entering fails only when a field tested below is missing.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams param, int scene) {
        long start = SystemClock.elapsedRealtime();
        boolean hasRoom = param != null && (param.roomId != 0 || !TextUtils.isEmpty(param.strRoomId));
        if (param == null || param.sdkAppId == 0 || TextUtils.isEmpty(param.userId)
                || TextUtils.isEmpty(param.userSig) || !hasRoom) {
            post(l -> l.onError(ERR_ENTER_ROOM_PARAM_NULL, "enter room param invalid", new Bundle()));
            post(l -> l.onEnterRoom(ERR_ENTER_ROOM_PARAM_NULL));
            return;
        }
        leave();
        params = param;
        room = param.sdkAppId + "/" + (param.roomId != 0 ? String.valueOf(param.roomId) : param.strRoomId);
        Map<String, TRTCCloud> members = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
        for (TRTCCloud other : members.values()) {
            String id = other.params.userId;
            post(l -> l.onRemoteUserEnterRoom(id));
            if (other.localPreview) {
                post(l -> l.onUserVideoAvailable(id, true));
            }
            if (other.localAudio && !other.localAudioMuted) {
                post(l -> l.onUserAudioAvailable(id, true));
            }
        }
        members.put(param.userId, this);
        String me = param.userId;
        others(l -> l.onRemoteUserEnterRoom(me));
        if (localPreview) {
            others(l -> l.onUserVideoAvailable(me, true));
        }
        if (localAudio) {
            others(l -> l.onUserAudioAvailable(me, true));
        }
        post(l -> l.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start)));
    }

    private boolean leave() {
        if (room == null) {
            return false;
        }
        String me = params.userId;
        others(l -> l.onRemoteUserLeaveRoom(me, 0));
        rooms.get(room).remove(me);
        room = null;
        return true;
    }

    public void exitRoom() {
        leave();
        post(l -> l.onExitRoom(0));
    }

    public void switchRole(int role) {
        if (params != null) {
            params.role = role;
        }
        post(l -> l.onSwitchRole(0, ""));
    }

    /**
     * No camera is opened: onCameraDidReady is posted at once, while the real engine sends it only
     * after the camera starts.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
        boolean was = localPreview;
        localPreview = true;
        post(TRTCCloudListener::onCameraDidReady);
        if (!was && room != null) {
            String me = params.userId;
            others(l -> l.onUserVideoAvailable(me, true));
        }
    }

    public void stopLocalPreview() {
        localView = null;
        if (localPreview && room != null) {
            String me = params.userId;
            others(l -> l.onUserVideoAvailable(me, false));
        }
        localPreview = false;
    }

    /**
     * Only the flag is flipped; no camera is switched.
     */
    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void startLocalAudio() {
        boolean was = localAudio;
        localAudio = true;
        post(TRTCCloudListener::onMicDidReady);
        if (!was && room != null) {
            String me = params.userId;
            others(l -> l.onUserAudioAvailable(me, true));
        }
    }

    public void startLocalAudio(int quality) {
        audioQuality = quality;
        startLocalAudio();
    }

    public void stopLocalAudio() {
        if (localAudio && room != null) {
            String me = params.userId;
            others(l -> l.onUserAudioAvailable(me, false));
        }
        localAudio = false;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
        if (localAudio && room != null) {
            String me = params.userId;
            others(l -> l.onUserAudioAvailable(me, !mute));
        }
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        remoteAudioMuted.put(userId, mute);
    }

    public void muteAllRemoteAudio(boolean mute) {
        remoteAudioAllMuted = mute;
    }

    public void setAudioCaptureVolume(int volume) {
        captureVolume = volume;
    }

    public void setAudioPlayoutVolume(int volume) {
        playoutVolume = volume;
    }

    public void setAudioQuality(int quality) {
        audioQuality = quality;
    }

    public void setAudioRoute(int route) {
        int old = audioRoute;
        audioRoute = route;
        if (old != route) {
            post(l -> l.onAudioRouteChanged(route, old));
        }
    }

    /**
     * The view is only recorded for snapshotVideo; no remote video is ever rendered into it.
     */
    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void startRemoteSubStreamView(String userId, TXCloudVideoView view) {
        remoteSubViews.put(userId, view);
    }

    public void stopRemoteSubStreamView(String userId) {
        remoteSubViews.remove(userId);
    }

    public void setRemoteSubStreamViewFillMode(String userId, int mode) {
        subStreamFillModes.put(userId, mode);
    }

    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {
        renderParams.put(userId + "/" + streamType, params);
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        encParam = param;
    }

    public void setVideoEncoderMirror(boolean mirror) {
        encoderMirror = mirror;
    }

    public void setBeautyStyle(int style, int beauty, int white, int ruddiness) {
        beautyStyle = new int[]{style, beauty, white, ruddiness};
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    /**
     * Reports success at once without any server call, so no mixed stream exists.
     */
    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
        mixConfig = config;
        post(l -> l.onSetMixTranscodingConfig(0, ""));
    }

    /**
     * Only the interval is stored; onUserVoiceVolume is never fired here, unlike the real engine,
     * which calls it every intervalMs.
     */
    public void enableAudioVolumeEvaluation(int intervalMs) {
        volumeInterval = intervalMs;
    }

    /**
     * Nothing is captured and no screen-capture permission is requested; onScreenCaptureStarted is
     * posted at once.
     */
    public void startScreenCapture(TRTCCloudDef.TRTCVideoEncParam encParam, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        this.encParam = encParam;
        screenCapture = true;
        post(TRTCCloudListener::onScreenCaptureStarted);
    }

    public void stopScreenCapture() {
        if (screenCapture) {
            screenCapture = false;
            post(l -> l.onScreenCaptureStopped(0));
        }
    }

    /**
     * No file is written; the result is -1 for an empty path and 0 otherwise, and onLocalRecording
     * and onLocalRecordComplete never follow.
     */
    public void startLocalRecording(TRTCCloudDef.TRTCLocalRecordingParams params) {
        recording = params;
        String path = params.filePath;
        post(l -> l.onLocalRecordBegin(TextUtils.isEmpty(path) ? -1 : 0, path));
    }

    public void playBGM(String path, BGMNotify notify) {
        audioEffectManager.setMusicObserver(BGM_ID, new TXAudioEffectManager.TXMusicPlayObserver() {
            @Override
            public void onStart(int id, int errCode) {
                notify.onBGMStart(errCode);
            }

            @Override
            public void onPlayProgress(int id, long curPtsMS, long durationMS) {
                notify.onBGMProgress(curPtsMS, durationMS);
            }

            @Override
            public void onComplete(int id, int errCode) {
                notify.onBGMComplete(errCode);
            }
        });
        audioEffectManager.startPlayMusic(new TXAudioEffectManager.AudioMusicParam(BGM_ID, path));
    }

    public void pauseBGM() {
        audioEffectManager.pausePlayMusic(BGM_ID);
    }

    public void resumeBGM() {
        audioEffectManager.resumePlayMusic(BGM_ID);
    }

    public void stopBGM() {
        audioEffectManager.stopPlayMusic(BGM_ID);
    }

    public void playAudioEffect(TRTCCloudDef.TRTCAudioEffectParam effect) {
        audioEffects.put(effect.effectId, effect);
        pausedEffects.put(effect.effectId, false);
    }

    public void stopAudioEffect(int effectId) {
        audioEffects.remove(effectId);
    }

    public void stopAllAudioEffects() {
        audioEffects.clear();
    }

    public void pauseAudioEffect(int effectId) {
        pausedEffects.put(effectId, true);
    }

    public void resumeAudioEffect(int effectId) {
        pausedEffects.put(effectId, false);
    }

    public void setAudioEffectVolume(int effectId, int volume) {
        TRTCCloudDef.TRTCAudioEffectParam effect = audioEffects.get(effectId);
        if (effect != null) {
            effect.volume = volume;
        }
    }

    public void setAllAudioEffectsVolume(int volume) {
        allEffectsVolume = volume;
        for (TRTCCloudDef.TRTCAudioEffectParam effect : audioEffects.values()) {
            effect.volume = volume;
        }
    }

    /** Draws the view shown for that user (the local one for an empty id), or gives null. */
    public void snapshotVideo(String userId, int streamType, TRTCCloudListener.TRTCSnapshotListener listener) {
        // The real engine hands back a decoded video frame; here the bitmap is whatever the view
        // hierarchy draws, and a view that has not been laid out still gives a 1x1 bitmap.
        View view = TextUtils.isEmpty(userId) ? localView
                : (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB ? remoteSubViews : remoteViews).get(userId);
        handler.post(() -> {
            if (view == null) {
                listener.onSnapshotComplete(null);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            listener.onSnapshotComplete(bitmap);
        });
    }
}
