// Stand-in for the IM SDK (see V2TIMManager): a merged (chat record) element holding its messages.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMergerElem extends V2TIMElem {
    String title;
    List<String> abstractList;
    List<V2TIMMessage> messages;

    public String getTitle() { return title; }
    public List<String> getAbstractList() { return abstractList; }

    public void downloadMergerMessage(V2TIMValueCallback<List<V2TIMMessage>> callback) {
        // Returns a copy of the held messages at once; the SDK downloads them.
        V2TIMManager.succeed(callback, new ArrayList<>(messages));
    }

    String searchText() { return title; }
}
