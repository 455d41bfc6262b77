// Stand-in for the Weex host's WXSDKInstance: one rendered page, its context and component observer.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private static int sNextId = 1;
    private final Context mContext;
    private final String mInstanceId = String.valueOf(sNextId++);
    private ComponentObserver mComponentObserver;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void setComponentObserver(ComponentObserver observer) {
        mComponentObserver = observer;
    }

    public ComponentObserver getComponentObserver() {
        return mComponentObserver;
    }
}
