package imbridge.core.impl;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;

import java.util.List;

/** Forwards conversation events to helper.conversationCallback. */
public class ConversationListener extends V2TIMConversationListener {
    private final IMHelper helper;

    public ConversationListener(IMHelper helper) {
        this.helper = helper;
    }

    /**
     * Every event goes to conversationCallback with a single key. Nothing is sent while that
     * callback is null.
     */
    private void tell(String type, String key, Object value) {
        helper.emit(helper.conversationCallback, type, key, value);
    }

    @Override
    public void onNewConversation(List<V2TIMConversation> conversationList) {
        // Converted through conversationsToJson, so each last message is also kept in the helper's
        // messageList.
        tell("onNewConversation", "conversationList", helper.conversationsToJson(conversationList));
    }

    @Override
    public void onConversationChanged(List<V2TIMConversation> conversationList) {
        tell("onConversationChanged", "conversationList", helper.conversationsToJson(conversationList));
    }

    @Override
    public void onConversationDeleted(List<String> conversationIDList) {
        // The ids are plain strings and pass through unchanged.
        tell("onConversationDeleted", "conversationIdList", conversationIDList);
    }

    @Override
    public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {
        tell("onTotalUnreadMessageCountChanged", "totalUnreadCount", totalUnreadCount);
    }
}
