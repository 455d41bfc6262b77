package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;

import imbridge.core.impl.IMHelper;

/** Answers unsubscribeUserStatus: {type, code: 0} or the error. */
public class UnsubscribeUserStatusCallback extends IMHelper.DoneReply {
    public UnsubscribeUserStatusCallback(IMHelper helper, JSCallback callback) {
        // Success carries no data; errors pass on the SDK's code and desc.
        super("unsubscribeUserStatus", callback);
    }
}
