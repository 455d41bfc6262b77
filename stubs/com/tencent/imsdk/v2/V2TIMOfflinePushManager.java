// Stand-in for the IM SDK (see V2TIMManager): keeps each user's push config.
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMOfflinePushManager {
    static final V2TIMOfflinePushManager instance = new V2TIMOfflinePushManager();
    static final Map<String, V2TIMOfflinePushConfig> configs = new HashMap<>();

    public void setOfflinePushConfig(V2TIMOfflinePushConfig config, V2TIMCallback callback) {
        if (!V2TIMManager.ready(callback)) {
            return;
        }
        if (config == null || config.token == null || config.token.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "token is empty");
            return;
        }
        configs.put(V2TIMManager.me(), config);
        V2TIMManager.succeed(callback);
    }
}
