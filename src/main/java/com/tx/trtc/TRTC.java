package com.tx.trtc;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import im.bridge.core.TRTCModule;

/**
 * Started by turnScreenOn: shows over the lock screen and turns the screen on, and stays in
 * TRTCModule.activities while alive so that turnScreenOff can finish it.
 */
public class TRTC extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TRTCModule.activities.put(toString(), this);
    }

    @Override
    protected void onDestroy() {
        TRTCModule.activities.remove(toString());
        super.onDestroy();
    }
}
