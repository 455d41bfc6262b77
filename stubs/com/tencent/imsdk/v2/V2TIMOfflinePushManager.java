// Stand-in for the IM SDK (see V2TIMManager): checks a push config; no pushes are sent here.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushManager {
    static final V2TIMOfflinePushManager instance = new V2TIMOfflinePushManager();

    public void setOfflinePushConfig(V2TIMOfflinePushConfig config, V2TIMCallback callback) {
        if (!V2TIMManager.ready(callback)) {
            return;
        }
        if (config == null || config.token == null || config.token.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "token is empty");
            return;
        }
        V2TIMManager.succeed(callback);
    }
}
