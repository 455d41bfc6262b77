/*
 * Wraps a live/VOD player as a Weex component drawing into a cloud video view. The player is
 * created once when the host view is ready, and its listener forwards every play event to JS as a
 * "statechange" event. Setting the "url" prop starts playback immediately: the URL prefix and
 * extension pick the play type, then the stored render mode and rotation are applied. Cache
 * behaviour is changed through a shared play config object, which each setter fills in and then
 * pushes to the player.
 */
package com.tx.trtc;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXAVPlayer extends WXComponent<TXCloudVideoView> implements ITXLivePlayListener {
    private static final float CACHE_TIME_FAST = 1;
    private static final float CACHE_TIME_SMOOTH = 5;
    /**
     * Created in onHostViewInitialized; pause, resume, stopPlay and the render setters check it
     * for null, while the start and config methods use it directly.
     */
    private TXLivePlayer mLivePlayer;
    /**
     * Replaced with a fresh config on every host view initialization, so earlier cache settings
     * are lost at that point.
     */
    private TXLivePlayConfig mPlayConfig;

    private JSCallback callback;

    /**
     * Last value of the "url" prop, checked and played by startPlay.
     */
    private String _url;
    /**
     * Filled in by checkPlayUrl just before each start; it is not a prop.
     */
    private Integer _playType;
    /**
     * Kept so startPlay can reapply the mode after a start, since the prop may have arrived before
     * playback began.
     */
    private Integer _playModel;
    private Integer _playRotation;
    private Boolean _statechange;

    public TXAVPlayer(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public TXAVPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public TXCloudVideoView initComponentHostView(Context context) {
        return new TXCloudVideoView(context);
    }

    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        if (event.equals("statechange")) {
            _statechange = true;
        }

    }

    @Override
    public void onHostViewInitialized(TXCloudVideoView host) {
        super.onHostViewInitialized(host);
        // The guard keeps one player per component, so a second initialization does not leave an
        // earlier player running.
        if (mLivePlayer == null) {
            mLivePlayer = new TXLivePlayer(getContext());
            mLivePlayer.setPlayListener(this);
        }
        mPlayConfig = new TXLivePlayConfig();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        stopPlay();
    }

    @Override
    public void onNetStatus(Bundle bundle) {
    }

    @Override
    public void onPlayEvent(int event, Bundle param) {
        // Each Bundle entry is copied into "detail" under its own key, and the event code is added
        // as "EvtID". A single entry that JSON rejects is skipped, not the whole event.
        try {
            JSONObject detail = new JSONObject();
            for (String str : param.keySet()) {
                try {
                    detail.put(str, param.get(str));
                } catch (JSONException jsonException) {
                }
            }
            detail.put("EvtID", event);
            JSONObject rMap = new JSONObject();
            rMap.put("detail", detail);
            fireEvent("statechange", rMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //校验播放地址，并根据地址前缀和后缀确定播放类型
    private boolean checkPlayUrl(String playUrl) {
        if (TextUtils.isEmpty(playUrl) || (!playUrl.startsWith("http://") && !playUrl.startsWith("https://") && !playUrl.startsWith("rtmp://") && !playUrl.startsWith("/"))) {
            return false;
        }
        if (playUrl.startsWith("rtmp://")) {
            _playType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP;
        } else if ((playUrl.startsWith("http://") || playUrl.startsWith("https://")) && playUrl.contains(".flv")) {
            _playType = TXLivePlayer.PLAY_TYPE_LIVE_FLV;
        } else if ((playUrl.startsWith("http://") || playUrl.startsWith("https://")) && playUrl.contains(".m3u8")) {
            _playType = TXLivePlayer.PLAY_TYPE_VOD_HLS;
        } else if (playUrl.startsWith("/")) {
            _playType = TXLivePlayer.PLAY_TYPE_LOCAL_VIDEO;
        } else {
            _playType = TXLivePlayer.PLAY_TYPE_VOD_MP4;
        }
        return true;
    }

    @JSMethod
    public void startPlay() {
        boolean result = checkPlayUrl(_url);
        if (!result) {
            return;
        }
        // The listener is set again because stopPlay clears it, so a restart after a stop still
        // reports events.
        mLivePlayer.setPlayListener(this);
        mLivePlayer.setPlayerView(getHostView());
        mLivePlayer.startLivePlay(_url, _playType);
        // Rotation and mode are applied after the start. Either call does nothing while its stored
        // value is still null.
        setRenderRotation(_playRotation);
        setRenderMode(_playModel);
    }

    @WXComponentProp(name = "playModel")
    public void setPlayModel(Integer playModel) {
        _playModel = playModel;
        setRenderMode(playModel);
    }

    @WXComponentProp(name = "playRotation")
    public void setPlayRotation(Integer playRotation) {
        _playRotation = playRotation;
        setRenderRotation(playRotation);
    }

    @JSMethod
    public void startPlayWithUrl(String url, int playType) {
        mLivePlayer.setPlayListener(this);
        mLivePlayer.setPlayerView(getHostView());
        mLivePlayer.startLivePlay(url, playType);
    }

    @WXComponentProp(name = "url")
    public void setUrl(String url) {
        _url = url;
        // Every change of the prop restarts playback with the new address.
        startPlay();
    }

    @JSMethod
    public void stopPlay() {
        if (mLivePlayer != null) {
            mLivePlayer.stopRecord();
            // The listener is detached before stopping, so no "statechange" events fire after a
            // stop.
            mLivePlayer.setPlayListener(null);
            mLivePlayer.stopPlay(true);
        }
    }

    @Override
    public void removeEvent(String event) {
        super.removeEvent(event);
        if (event.equals("statechange")) {
            _statechange = false;
        }
    }

    @JSMethod
    public void pause() {
        if (mLivePlayer != null) {
            mLivePlayer.pause();
        }
    }

    @JSMethod
    public void resume() {
        if (mLivePlayer != null) {
            mLivePlayer.resume();
        }
    }

    @JSMethod
    public void setCacheStrategy(Integer strategy) {
        // 0 fixes the cache at 1 s with auto-adjust on (min = max = 1); 1 turns auto-adjust off
        // with both bounds at 5 s; 2 auto-adjusts between 1 s and 5 s. Any other value returns
        // without touching the player.
        switch (strategy) {
            case 0:
                mPlayConfig.setAutoAdjustCacheTime(true);
                mPlayConfig.setMaxAutoAdjustCacheTime(CACHE_TIME_FAST);
                mPlayConfig.setMinAutoAdjustCacheTime(CACHE_TIME_FAST);
                break;
            case 1:
                mPlayConfig.setAutoAdjustCacheTime(false);
                mPlayConfig.setMaxAutoAdjustCacheTime(CACHE_TIME_SMOOTH);
                mPlayConfig.setMinAutoAdjustCacheTime(CACHE_TIME_SMOOTH);
                break;
            case 2:
                mPlayConfig.setAutoAdjustCacheTime(true);
                mPlayConfig.setMaxAutoAdjustCacheTime(CACHE_TIME_SMOOTH);
                mPlayConfig.setMinAutoAdjustCacheTime(CACHE_TIME_FAST);
                break;
            default:
                return;
        }
        mLivePlayer.setConfig(mPlayConfig);
    }


    @JSMethod
    public void setConfig(JSONObject options) {
        // Every field below is written on each call, so a key missing from options goes back to
        // its default here (cache 0, bounds 5/1, block threshold 800, retries 3 every 3). It does
        // not keep the value from an earlier call or from setCacheStrategy.
        boolean enableAEC = false;
        if (options.containsKey("enableAEC")) {
            enableAEC = options.getBoolean("enableAEC");
        }

        float cacheTime = 0;
        if (options.containsKey("cacheTime")) {
            cacheTime = options.getFloat("cacheTime");
        }
        boolean bAutoAdjustCacheTime = false;
        if (options.containsKey("bAutoAdjustCacheTime")) {
            bAutoAdjustCacheTime = options.getBoolean("bAutoAdjustCacheTime");
        }

        float maxAutoAdjustCacheTime = 5;
        if (options.containsKey("maxAutoAdjustCacheTime")) {
            maxAutoAdjustCacheTime = options.getFloat("maxAutoAdjustCacheTime");
        }

        float minAutoAdjustCacheTime = 1;
        if (options.containsKey("minAutoAdjustCacheTime")) {
            minAutoAdjustCacheTime = options.getFloat("minAutoAdjustCacheTime");
        }

        int videoBlockThreshold = 800;
        if (options.containsKey("videoBlockThreshold")) {
            videoBlockThreshold = options.getInteger("videoBlockThreshold");
        }

        int connectRetryCount = 3;
        if (options.containsKey("connectRetryCount")) {
            connectRetryCount = options.getInteger("connectRetryCount");
        }

        int connectRetryInterval = 3;
        if (options.containsKey("connectRetryInterval")) {
            connectRetryInterval = options.getInteger("connectRetryInterval");
        }
        boolean enableMessage = false;
        if (options.containsKey("enableMessage")) {
            enableMessage = options.getBoolean("enableMessage");
        }
        boolean enableMetaData = false;
        if (options.containsKey("enableMetaData")) {
            enableMetaData = options.getBoolean("enableMetaData");
        }

        mPlayConfig.setEnableAEC(enableAEC);
        mPlayConfig.setCacheTime(cacheTime);
        mPlayConfig.setAutoAdjustCacheTime(bAutoAdjustCacheTime);
        mPlayConfig.setMaxAutoAdjustCacheTime(maxAutoAdjustCacheTime);
        mPlayConfig.setMinAutoAdjustCacheTime(minAutoAdjustCacheTime);
        mPlayConfig.setVideoBlockThreshold(videoBlockThreshold);
        mPlayConfig.setConnectRetryCount(connectRetryCount);
        mPlayConfig.setConnectRetryInterval(connectRetryInterval);
        mPlayConfig.setEnableMessage(enableMessage);
        mPlayConfig.setEnableMetaData(enableMetaData);

        mLivePlayer.setConfig(mPlayConfig);
    }


    @JSMethod
    public void setRenderMode(Integer model) {
        // A null model is ignored, which lets startPlay pass an unset prop without effect.
        if (mLivePlayer != null && model != null) {
            mLivePlayer.setRenderMode(model);
        }
    }


    @JSMethod
    public void setRenderRotation(Integer rotation) {
        if (mLivePlayer != null && rotation != null) {
            mLivePlayer.setRenderRotation(rotation);
        }
    }
}
