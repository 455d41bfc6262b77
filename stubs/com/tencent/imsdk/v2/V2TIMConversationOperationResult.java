// Stand-in for the IM SDK (see V2TIMManager): one conversation's result in a batch operation.
package com.tencent.imsdk.v2;

public class V2TIMConversationOperationResult {
    String conversationID, resultInfo;
    int resultCode;

    public String getConversationID() { return conversationID; }
    public int getResultCode() { return resultCode; }
    public String getResultInfo() { return resultInfo; }
}
