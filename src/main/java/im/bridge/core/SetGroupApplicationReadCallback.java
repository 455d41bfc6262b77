package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;

import imbridge.core.impl.IMHelper;

/** Answers setGroupApplicationRead: {type, code: 0} or the error. */
public class SetGroupApplicationReadCallback extends IMHelper.DoneReply {
    public SetGroupApplicationReadCallback(IMHelper helper, JSCallback callback) {
        // A plain done reply: failure carries the SDK's code and desc.
        super("setGroupApplicationRead", callback);
    }
}
