/*
 * Finishes an IM login for the controller: success stores the user id and sig that room entry and
 * internalCall read later, then answers the script, and only then applies push settings through
 * afterLogin. A failure is logged and passed on, and the controller's user is left unchanged.
 */
package trtc.calling.common.model.core.impl;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tx.trtc.trtccalling.model.impl.base.TRTCLogger;

import trtc.calling.common.model.core.CallingFactory;

/** Ends an IM login: records the user on the controller, answers, then applies the push settings. */
public class LoginListener implements V2TIMCallback {
    private final TRTCCallingController controller;
    private final CallingFactory.LoginCallback callback;
    private final String userId;
    private final String userSig;

    public LoginListener(TRTCCallingController controller, CallingFactory.LoginCallback callback, String userId, String userSig) {
        this.controller = controller;
        this.callback = callback;
        this.userId = userId;
        this.userSig = userSig;
    }

    @Override
    public void onSuccess() {
        controller.curUserId = userId;
        controller.curUserSig = userSig;
        // The script hears success before push settings are applied, so a push failure reaches
        // only the delegate as onError.
        callback.onSuccess();
        controller.afterLogin();
    }

    @Override
    public void onError(int code, String desc) {
        TRTCLogger.e("TRTCCallingImpl", "login fail, code:" + code + " msg:" + desc);
        callback.onError(code, desc);
    }
}
