// Stand-in for the IM SDK (see V2TIMManager): a custom element (data, description, extension).
package com.tencent.imsdk.v2;

public class V2TIMCustomElem extends V2TIMElem {
    byte[] data, extension;
    String description;

    public byte[] getData() { return data; }
    public String getDescription() { return description; }
    public byte[] getExtension() { return extension; }
    public void setData(byte[] v) { data = v; }
    public void setDescription(String v) { description = v; }
    public void setExtension(byte[] v) { extension = v; }
    String searchText() { return description; }
}
