/*
 * Answers getTotalUnreadMessageCount on the JS callback through IMHelper.ValueReply, passing the
 * SDK's Long count unchanged under totalUnreadCount.
 */
package imbridge.core.impl;

import com.taobao.weex.bridge.JSCallback;

/** Replies to getTotalUnreadMessageCount with {totalUnreadCount}. */
public class TotalUnreadMessageCountCallback extends IMHelper.ValueReply<Long> {
    public TotalUnreadMessageCountCallback(IMHelper helper, JSCallback callback) {
        super("getTotalUnreadMessageCount", "totalUnreadCount", callback, count -> count);
    }
}
