// Stand-in for the IM SDK (see V2TIMManager): what a local message search looks for (empty: anything).
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchParam {
    public static final int V2TIM_KEYWORD_LIST_MATCH_TYPE_AND = 1;
    String conversationID;
    List<String> keywordList = new ArrayList<>(), senderUserIDList = new ArrayList<>();
    List<Integer> messageTypeList = new ArrayList<>();
    int keywordListMatchType, pageSize = Integer.MAX_VALUE, pageIndex;

    public void setConversationID(String v) { conversationID = v; }
    public void setKeywordList(List<String> v) { keywordList = v; }
    public void setKeywordListMatchType(int v) { keywordListMatchType = v; }
    public void setSenderUserIDList(List<String> v) { senderUserIDList = v; }
    public void setMessageTypeList(List<Integer> v) { messageTypeList = v; }
    public void setPageSize(int v) { pageSize = v; }
    public void setPageIndex(int v) { pageIndex = v; }

    boolean matches(V2TIMMessage m) {
        StringBuilder text = new StringBuilder();
        for (V2TIMElem e = m.elem; e != null; e = e.next) {
            text.append(e.searchText()).append('\n');
        }
        int found = 0;
        for (String keyword : keywordList) {
            found += text.indexOf(keyword) >= 0 ? 1 : 0;
        }
        return (messageTypeList.isEmpty() || messageTypeList.contains(m.getElemType()))
                && (senderUserIDList.isEmpty() || senderUserIDList.contains(m.sender))
                && (keywordList.isEmpty() || found == (keywordListMatchType == V2TIM_KEYWORD_LIST_MATCH_TYPE_AND ? keywordList.size() : found) && found > 0);
    }
}
