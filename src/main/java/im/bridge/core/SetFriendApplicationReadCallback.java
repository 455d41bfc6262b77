package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;

import imbridge.core.impl.IMHelper;

/** Answers setFriendApplicationRead: {type, code: 0} or the error. */
public class SetFriendApplicationReadCallback extends IMHelper.DoneReply {
    public SetFriendApplicationReadCallback(IMHelper helper, JSCallback callback) {
        // A plain done reply: success carries nothing beyond type and code.
        super("setFriendApplicationRead", callback);
    }
}
