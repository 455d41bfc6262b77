package trtc.calling.common.model.core;

import android.content.Context;

import com.tencent.trtc.TRTCCloud;

import trtc.calling.common.model.core.impl.TRTCCallingController;

/** Gives the one calling controller; keeps the offline-push settings applied after login. */
public abstract class CallingFactory {
    /**
     * Shared by all callers; getInstance serializes access through the class lock.
     */
    private static TRTCCallingController instance;
    public int businessId;
    public String token;

    public interface LoginCallback {
        void onSuccess();

        void onError(int errCode, String errMsg);
    }

    /** The one controller, following the app's context and the engine's shared instance (which may be remade). */
    public static synchronized CallingFactory getInstance(Context context) {
        if (instance == null) {
            // Created once; its context and engine are set below on every call.
            instance = new TRTCCallingController();
        }
        // These are rebound on every call, so the latest caller's application context and the
        // engine's current shared instance win.
        instance.context = context.getApplicationContext();
        instance.trtcCloud = TRTCCloud.sharedInstance(instance.context);
        return instance;
    }
}
