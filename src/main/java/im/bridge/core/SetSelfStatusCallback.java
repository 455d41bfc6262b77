package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;

import imbridge.core.impl.IMHelper;

/** Answers setSelfStatus: {type, code: 0} or the error. */
public class SetSelfStatusCallback extends IMHelper.DoneReply {
    public SetSelfStatusCallback(IMHelper helper, JSCallback callback) {
        // No value comes back; the reply holds only type and code.
        super("setSelfStatus", callback);
    }
}
