/*
 * Finishes an IM logout: success sets the controller's user id and sig to empty strings, which
 * internalCall then treats as not logged in, and answers the script; a failure only passes its
 * code and text on.
 */
package trtc.calling.common.model.core.impl;

import com.tencent.imsdk.v2.V2TIMCallback;

import trtc.calling.common.model.core.CallingFactory;

/** Ends an IM logout: forgets the user and answers. */
public class LogoutListener implements V2TIMCallback {
    private final TRTCCallingController controller;
    private final CallingFactory.LoginCallback callback;

    public LogoutListener(TRTCCallingController controller, CallingFactory.LoginCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        controller.curUserId = "";
        controller.curUserSig = "";
        callback.onSuccess();
    }

    @Override
    public void onError(int code, String desc) {
        callback.onError(code, desc);
    }
}
