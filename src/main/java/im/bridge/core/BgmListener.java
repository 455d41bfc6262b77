package im.bridge.core;

import com.alibaba.fastjson.JSONObject;
import com.tencent.trtc.TRTCCloud;

/**
 * Forwards the background music's start, progress and completion to the room's callback, in the
 * style of TRTCModule.CloudEventListener.
 */
public class BgmListener implements TRTCCloud.BGMNotify {
    private final TRTCModule module;

    public BgmListener(TRTCModule module) {
        this.module = module;
    }

    /**
     * An event is dropped while the module has no callback. The field is read on each event, so a
     * callback set later is used from then on.
     */
    private void send(JSONObject json) {
        if (module.callback != null)
            module.callback.invokeAndKeepAlive(json);
    }

    @Override
    public void onBGMStart(int errCode) {
        JSONObject json = new JSONObject();
        // Each event carries its name as "type". Start and completion pass the player's code under
        // "code".
        json.put("type", "onBGMStart");
        json.put("code", errCode);
        send(json);
    }

    @Override
    public void onBGMProgress(long progress, long duration) {
        JSONObject json = new JSONObject();
        json.put("type", "onBGMProgress");
        json.put("progress", progress);
        json.put("duration", duration);
        send(json);
    }

    @Override
    public void onBGMComplete(int err) {
        JSONObject json = new JSONObject();
        json.put("type", "onBGMComplete");
        json.put("code", err);
        send(json);
    }
}
