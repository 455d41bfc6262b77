package com.tx.trtc;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import im.bridge.core.TRTCModule;
import trtc.calling.common.model.core.CallingFactory;
import trtc.calling.common.model.core.impl.TRTCCallingController;

/**
 * Started by turnScreenOn: shows over the lock screen and turns the screen on, and stays in
 * TRTCModule.activities and TRTCCallingController.activityMap while alive so that turnScreenOff
 * and screenOff can finish it; answers the calling module's screenOn once it is up.
 */
public class TRTC extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the activity over the lock screen and wakes the display. The keep-on flag holds
        // the screen lit while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both maps are keyed by toString(), and onDestroy removes the same keys, so the two must
        // stay in step.
        TRTCModule.activities.put(toString(), this);
        TRTCCallingController.activityMap.put(toString(), this);
    }

    @Override
    protected void onResume() {
        // This runs on every resume, not only the first, so screenUp can be called more than once
        // per activity.
        super.onResume();
        ((TRTCCallingController) CallingFactory.getInstance(getApplicationContext())).screenUp();
    }

    @Override
    protected void onDestroy() {
        TRTCModule.activities.remove(toString());
        TRTCCallingController.activityMap.remove(toString());
        super.onDestroy();
    }
}
