// Stand-in for the IM SDK (see V2TIMManager): searchGroupMembers matches a keyword in a member's id, nickname or name card.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMGroupMemberSearchParam {
    List<String> keywordList, groupIDList;

    public void setKeywordList(List<String> v) { keywordList = v; }
    public void setGroupIDList(List<String> v) { groupIDList = v; }
}
