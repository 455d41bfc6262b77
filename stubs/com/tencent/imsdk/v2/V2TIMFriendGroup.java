// Stand-in for the IM SDK (see V2TIMManager): a named group of the user's friends.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMFriendGroup {
    String name;
    List<String> friendIDList;

    public String getName() { return name; }
    public long getFriendCount() { return friendIDList.size(); }
    public List<String> getFriendIDList() { return friendIDList; }
}
