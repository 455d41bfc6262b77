package imbridge.core.impl;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMConversationResult;

/** Replies to getConversationListByFilter with {nextSeq, isFinished, conversationList}. */
public class ConversationListByFilterCallback extends IMHelper.ValueReply<V2TIMConversationResult> {
    public ConversationListByFilterCallback(IMHelper helper, JSCallback callback) {
        // The key is null, so nextSeq, isFinished and conversationList merge into the reply. Each
        // conversation's last message is kept as seen.
        super("getConversationListByFilter", null, callback, helper::conversationResultToJson);
    }
}
