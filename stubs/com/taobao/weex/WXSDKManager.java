// Stand-in for the Weex host's WXSDKManager: finds the components rendered for each instance by ref.
package com.taobao.weex;

import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();
    private final WXRenderManager mRenderManager = new WXRenderManager();

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public WXRenderManager getWXRenderManager() {
        return mRenderManager;
    }

    public static class WXRenderManager {
        private final Map<String, WXComponent> mComponents = new HashMap<>();

        public WXComponent getWXComponent(String instanceId, String ref) {
            return mComponents.get(instanceId + "/" + ref);
        }

        public void registerComponent(String instanceId, String ref, WXComponent component) {
            mComponents.put(instanceId + "/" + ref, component);
        }
    }
}
