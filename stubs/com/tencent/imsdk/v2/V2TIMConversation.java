// Stand-in for the IM SDK (see V2TIMManager): one user's conversation ("c2c_" + user or "group_" + group)
// with its messages; the unread count is worked out from who read them.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1, V2TIM_GROUP = 2;
    final String owner, conversationID;
    final List<V2TIMMessage> messages = new ArrayList<>();
    final List<Long> markList = new ArrayList<>();
    String draftText;
    long draftTimestamp, orderKey;
    boolean pinned;

    V2TIMConversation(String owner, String conversationID) {
        this.owner = owner;
        this.conversationID = conversationID;
    }

    public String getConversationID() { return conversationID; }
    public int getType() { return conversationID.startsWith("c2c_") ? V2TIM_C2C : V2TIM_GROUP; }
    public String getUserID() { return getType() == V2TIM_C2C ? conversationID.substring(4) : null; }
    public String getGroupID() { return getType() == V2TIM_GROUP ? conversationID.substring(6) : null; }
    /**
     * For a group conversation this stub gives null; the IM SDK returns the group's face URL.
     */
    public String getFaceUrl() { return getUserID() != null ? V2TIMManager.known(getUserID()).faceUrl : null; }
    public int getRecvOpt() { return V2TIMMessageManager.opt(owner, conversationID); }
    public String getDraftText() { return draftText; }
    public long getDraftTimestamp() { return draftTimestamp; }
    public boolean isPinned() { return pinned; }
    public List<Long> getMarkList() { return markList; }
    public long getOrderKey() { return orderKey; }
    public V2TIMMessage getLastMessage() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }

    /**
     * For a group this stub shows the group ID; the IM SDK shows the group's name.
     */
    public String getShowName() {
        String name = getUserID() != null ? V2TIMManager.known(getUserID()).nickName : null;
        return name != null && !name.isEmpty() ? name : conversationID.substring(conversationID.indexOf('_') + 1);
    }

    public int getUnreadCount() {
        int count = 0;
        for (V2TIMMessage m : messages) {
            if (!owner.equals(m.sender) && !m.readBy.contains(owner) && m.status != V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) {
                count++;
            }
        }
        return count;
    }
}
