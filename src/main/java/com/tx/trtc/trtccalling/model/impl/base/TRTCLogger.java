package com.tx.trtc.trtccalling.model.impl.base;

import android.util.Log;

/** The calling module's log, written to the platform log. */
public class TRTCLogger {
    /**
     * Each level writes to the platform log at the level of the same letter, with tag and message
     * unchanged.
     */
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
