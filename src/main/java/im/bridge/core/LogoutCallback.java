package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;

import imbridge.core.impl.IMHelper;

/** Replies to logout. */
public class LogoutCallback extends IMHelper.DoneReply {
    public LogoutCallback(IMHelper helper, JSCallback callback) {
        // Only the type and callback are kept; the reply carries no data.
        super("logout", callback);
    }
}
