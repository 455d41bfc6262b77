package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;

import imbridge.core.impl.IMHelper;

/** Answers subscribeUserStatus: {type, code: 0} or the error. */
public class SubscribeUserStatusCallback extends IMHelper.DoneReply {
    public SubscribeUserStatusCallback(IMHelper helper, JSCallback callback) {
        // Success carries no data; errors pass on the SDK's code and desc.
        super("subscribeUserStatus", callback);
    }
}
