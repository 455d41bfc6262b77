package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMConversationOperationResult;

import java.util.List;

import imbridge.core.impl.IMHelper;

/** Replies to markConversation with each conversation's result. */
public class MarkConversationCallback extends IMHelper.ValueReply<List<V2TIMConversationOperationResult>> {
    public MarkConversationCallback(IMHelper helper, JSCallback callback) {
        // Each conversation's result is converted through helper.toJson into the reply's
        // resultList array.
        super("markConversation", "resultList", callback, helper::toJson);
    }
}
