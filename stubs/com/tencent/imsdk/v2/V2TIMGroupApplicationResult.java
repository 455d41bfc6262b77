// Stand-in for the IM SDK (see V2TIMManager): the group applications the user may handle.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMGroupApplicationResult {
    int unreadCount;
    List<V2TIMGroupApplication> groupApplicationList;

    public int getUnreadCount() { return unreadCount; }
    public List<V2TIMGroupApplication> getGroupApplicationList() { return groupApplicationList; }
}
