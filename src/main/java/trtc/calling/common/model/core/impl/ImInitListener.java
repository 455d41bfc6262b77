/*
 * Turns two IM connection losses into a call error: a forced logout (code -1) or an expired sig
 * (code -2) is logged, any call in progress on the shared controller is reset and its room left,
 * and onError then goes to the script even when no call was running.
 */
package trtc.calling.common.model.core.impl;

import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tx.trtc.trtccalling.model.impl.base.TRTCLogger;

/** Hears the IM connection; a forced logout or an expired sig ends the call in progress. */
public class ImInitListener extends V2TIMSDKListener {
    private final TRTCCallingController controller;

    public ImInitListener(TRTCCallingController controller) {
        this.controller = controller;
    }

    @Override
    public void onKickedOffline() {
        lost(-1, "kicked offline");
    }

    @Override
    public void onUserSigExpired() {
        lost(-2, "userSig expired");
    }

    private void lost(int code, String msg) {
        TRTCLogger.e("TRTCCallingImpl", msg);
        if (controller.isOnCalling) {
            controller.stopCall();
            controller.exitRoom();
        }
        controller.delegate("onError", "code", code, "msg", msg);
    }
}
