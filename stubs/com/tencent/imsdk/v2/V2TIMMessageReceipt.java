// Stand-in for the IM SDK (see V2TIMManager): who read a message.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageReceipt {
    String msgID, userID, groupID;
    boolean peerRead;
    long timestamp, readCount, unreadCount;

    public String getMsgID() { return msgID; }
    public String getUserID() { return userID; }
    public String getGroupID() { return groupID; }
    public boolean isPeerRead() { return peerRead; }
    public long getTimestamp() { return timestamp; }
    public long getReadCount() { return readCount; }
    public long getUnreadCount() { return unreadCount; }

    /** A message's receipt as its sender sees it: the peer's read state, or a group's read and unread counts. */
    static V2TIMMessageReceipt of(V2TIMMessage m) {
        V2TIMMessageReceipt r = new V2TIMMessageReceipt();
        r.msgID = m.msgID;
        r.groupID = m.groupID;
        r.userID = m.receiver;
        r.peerRead = m.isPeerRead();
        r.timestamp = System.currentTimeMillis() / 1000;
        List<String> members = m.groupID != null ? V2TIMGroupManager.memberIds(m.groupID) : null;
        for (String member : members != null ? members : List.<String>of()) {
            if (!member.equals(m.sender)) {
                if (m.readBy.contains(member)) {
                    r.readCount++;
                } else {
                    r.unreadCount++;
                }
            }
        }
        return r;
    }
}
