// Stand-in for the Weex host's WXComponent: builds the host view, registers it under its ref,
// tells the instance's observer, and hands fired events to the listener the host sets.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taobao.weex.ComponentObserver;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class WXComponent<T extends View> {
    public interface EventListener {
        void onEvent(String ref, String type, Map<String, Object> params);
    }

    public static EventListener sEventListener;

    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private final Set<String> mEvents = new HashSet<>();
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mData = basicComponentData;
        WXSDKManager.getInstance().getWXRenderManager().registerComponent(instance.getInstanceId(), getRef(), this);
    }

    protected abstract T initComponentHostView(Context context);

    /** The host calls this once to build the view, then tells the instance's observer. */
    public void createView() {
        mHost = initComponentHostView(getContext());
        onHostViewInitialized(mHost);
        ComponentObserver observer = mInstance.getComponentObserver();
        if (observer != null) {
            observer.onViewCreated(this, mHost);
        }
    }

    protected void onHostViewInitialized(T host) {
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public String getRef() {
        return mData.getRef();
    }

    public void addEvent(String type) {
        mEvents.add(type);
    }

    public void removeEvent(String type) {
        mEvents.remove(type);
    }

    /**
     * This stub hands a fired event to the static sEventListener, and only for a type that was
     * added; in Weex the event goes to the page's script instead.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        if (mEvents.contains(type) && sEventListener != null) {
            sEventListener.onEvent(getRef(), type, params);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
