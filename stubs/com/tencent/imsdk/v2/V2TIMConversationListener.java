// Stand-in for the IM SDK (see V2TIMManager): conversation events.
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * The IM SDK's listener also has server-sync callbacks, which are absent here.
 */
public abstract class V2TIMConversationListener {
    public void onNewConversation(List<V2TIMConversation> conversationList) {}
    public void onConversationChanged(List<V2TIMConversation> conversationList) {}
    public void onConversationDeleted(List<String> conversationIDList) {}
    public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {}
}
