// Stand-in for the IM SDK (see V2TIMManager): one conversation's search matches.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchResultItem {
    String conversationID;
    List<V2TIMMessage> messageList = new ArrayList<>();

    public String getConversationID() { return conversationID; }
    public int getMessageCount() { return messageList.size(); }
    public List<V2TIMMessage> getMessageList() { return messageList; }
}
