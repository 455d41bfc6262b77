// Stand-in for the IM SDK (see V2TIMManager): searchFriends matches a keyword in a friend's id, nickname or remark.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMFriendSearchParam {
    List<String> keywordList;

    public void setKeywordList(List<String> v) { keywordList = v; }
}
