// Stand-in for the media engine's live player config: keeps what it is given.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    public boolean enableAEC;
    public float cacheTime = 5;
    public boolean autoAdjustCacheTime = true;
    public float maxAutoAdjustCacheTime = 5;
    public float minAutoAdjustCacheTime = 1;
    public int videoBlockThreshold = 800;
    public int connectRetryCount = 3;
    public int connectRetryInterval = 3;
    public boolean enableMessage;
    public boolean enableMetaData;

    public void setEnableAEC(boolean enable) {
        enableAEC = enable;
    }

    public void setCacheTime(float time) {
        cacheTime = time;
    }

    public void setAutoAdjustCacheTime(boolean auto) {
        autoAdjustCacheTime = auto;
    }

    public void setMaxAutoAdjustCacheTime(float time) {
        maxAutoAdjustCacheTime = time;
    }

    public void setMinAutoAdjustCacheTime(float time) {
        minAutoAdjustCacheTime = time;
    }

    public void setVideoBlockThreshold(int threshold) {
        videoBlockThreshold = threshold;
    }

    public void setConnectRetryCount(int count) {
        connectRetryCount = count;
    }

    public void setConnectRetryInterval(int interval) {
        connectRetryInterval = interval;
    }

    public void setEnableMessage(boolean enable) {
        enableMessage = enable;
    }

    public void setEnableMetaData(boolean enable) {
        enableMetaData = enable;
    }
}
