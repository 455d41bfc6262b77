// Stand-in for the IM SDK (see V2TIMManager): searchGroups matches a keyword in a joined group's id or name.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMGroupSearchParam {
    List<String> keywordList;

    public void setKeywordList(List<String> v) { keywordList = v; }
}
