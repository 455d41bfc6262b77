// Stand-in for the IM SDK (see V2TIMManager): which conversations a list asks for (0 or null: any).
package com.tencent.imsdk.v2;

public class V2TIMConversationListFilter {
    int conversationType;
    long markType;
    String conversationGroup;

    public void setConversationType(int v) { conversationType = v; }
    public void setMarkType(long v) { markType = v; }
    public void setConversationGroup(String v) { conversationGroup = v; }
}
