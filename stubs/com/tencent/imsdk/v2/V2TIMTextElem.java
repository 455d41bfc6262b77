// Stand-in for the IM SDK (see V2TIMManager): a text element.
package com.tencent.imsdk.v2;

public class V2TIMTextElem extends V2TIMElem {
    String text;

    public String getText() { return text; }
    public void setText(String v) { text = v; }
    String searchText() { return text; }
}
