// Stand-in for the IM SDK (see V2TIMManager): a location element.
package com.tencent.imsdk.v2;

public class V2TIMLocationElem extends V2TIMElem {
    String desc;
    double longitude, latitude;

    public String getDesc() { return desc; }
    public double getLongitude() { return longitude; }
    public double getLatitude() { return latitude; }
    String searchText() { return desc; }
}
