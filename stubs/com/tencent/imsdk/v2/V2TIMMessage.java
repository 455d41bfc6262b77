// Stand-in for the IM SDK (see V2TIMManager): a message. One object is shared by the sender's and
// the receivers' conversations; what differs per user (read, self, peer) is worked out for the caller.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class V2TIMMessage {
    /**
     * Status 4 is not defined here; in the SDK it marks a deleted message, but deleteMessages here
     * leaves the status as it was.
     */
    public static final int V2TIM_MSG_STATUS_SENDING = 1, V2TIM_MSG_STATUS_SEND_SUCC = 2, V2TIM_MSG_STATUS_SEND_FAIL = 3,
            V2TIM_MSG_STATUS_LOCAL_IMPORTED = 5, V2TIM_MSG_STATUS_LOCAL_REVOKED = 6;
    public static final int V2TIM_PRIORITY_DEFAULT = 0, V2TIM_PRIORITY_NORMAL = 2;
    /** The element classes by element type (text 1, custom 2, image 3 ... face 8, merger 10; none 0). */
    private static final Class<?>[] ELEM_TYPES = {null, V2TIMTextElem.class, V2TIMCustomElem.class, V2TIMImageElem.class,
            V2TIMSoundElem.class, V2TIMVideoElem.class, V2TIMFileElem.class, V2TIMLocationElem.class, V2TIMFaceElem.class,
            null, V2TIMMergerElem.class};

    String msgID, sender, receiver, groupID, nickName, faceUrl, cloudCustomData, localCustomData;
    long timestamp, seq;
    int status = V2TIM_MSG_STATUS_SENDING, priority;
    boolean needReadReceipt;
    V2TIMElem elem;
    List<String> groupAtUserList = new ArrayList<>();
    /** Users who read it, and users whose conversations hold it. */
    final Set<String> readBy = new HashSet<>(), holders = new HashSet<>();

    V2TIMMessage(V2TIMElem elem) {
        this.elem = elem;
        msgID = V2TIMMessageManager.newMsgID();
    }

    public String getMsgID() { return msgID; }
    public long getTimestamp() { return timestamp; }
    public long getSeq() { return seq; }
    public String getSender() { return sender; }
    public String getNickName() { return nickName; }
    public String getFaceUrl() { return faceUrl; }
    public String getGroupID() { return groupID; }
    /** The other side of a one-to-one message. */
    public String getUserID() { return groupID != null ? null : isSelf() ? receiver : sender; }
    public int getStatus() { return status; }
    public int getPriority() { return priority; }
    public boolean isSelf() { return sender == null || sender.equals(V2TIMManager.me()); }
    public boolean isRead() { return isSelf() || readBy.contains(V2TIMManager.me()); }
    public boolean isPeerRead() { return receiver != null && readBy.contains(receiver); }
    public boolean isNeedReadReceipt() { return needReadReceipt; }
    public void setNeedReadReceipt(boolean v) { needReadReceipt = v; }
    public String getCloudCustomData() { return cloudCustomData; }
    public void setCloudCustomData(String v) { cloudCustomData = v; }
    public String getLocalCustomData() { return localCustomData; }
    public void setLocalCustomData(String v) { localCustomData = v; }
    public List<String> getGroupAtUserList() { return groupAtUserList; }

    /**
     * Never returns 9 here, which the SDK uses for group tips elements.
     */
    public int getElemType() {
        for (int i = 1; elem != null && i < ELEM_TYPES.length; i++) {
            if (ELEM_TYPES[i] == elem.getClass()) {
                return i;
            }
        }
        return 0;
    }

    private <T> T elem(Class<T> type) { return type.isInstance(elem) ? type.cast(elem) : null; }

    public V2TIMTextElem getTextElem() { return elem(V2TIMTextElem.class); }
    public V2TIMCustomElem getCustomElem() { return elem(V2TIMCustomElem.class); }
    public V2TIMImageElem getImageElem() { return elem(V2TIMImageElem.class); }
    public V2TIMSoundElem getSoundElem() { return elem(V2TIMSoundElem.class); }
    public V2TIMVideoElem getVideoElem() { return elem(V2TIMVideoElem.class); }
    public V2TIMFileElem getFileElem() { return elem(V2TIMFileElem.class); }
    public V2TIMLocationElem getLocationElem() { return elem(V2TIMLocationElem.class); }
    public V2TIMFaceElem getFaceElem() { return elem(V2TIMFaceElem.class); }
    public V2TIMMergerElem getMergerElem() { return elem(V2TIMMergerElem.class); }
}
