/*
 * Answers a sendMessageReadReceipts call on the given JS callback through IMHelper.DoneReply,
 * tagged with that method name.
 */
package imbridge.core.impl;

import com.taobao.weex.bridge.JSCallback;

/** Replies to sendMessageReadReceipts. */
public class SendMessageReadReceiptsCallback extends IMHelper.DoneReply {
    public SendMessageReadReceiptsCallback(IMHelper helper, JSCallback callback) {
        super("sendMessageReadReceipts", callback);
    }
}
