// Stand-in for the media engine's live player config: takes the settings; the stand-in player reads none.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    /**
     * Unlike the real config, nothing is kept.
     */
    public void setEnableAEC(boolean enable) {
    }

    public void setCacheTime(float time) {
    }

    public void setAutoAdjustCacheTime(boolean auto) {
    }

    public void setMaxAutoAdjustCacheTime(float time) {
    }

    public void setMinAutoAdjustCacheTime(float time) {
    }

    public void setVideoBlockThreshold(int threshold) {
    }

    public void setConnectRetryCount(int count) {
    }

    public void setConnectRetryInterval(int interval) {
    }

    public void setEnableMessage(boolean enable) {
    }

    public void setEnableMetaData(boolean enable) {
    }
}
