// Stand-in for the media engine's beauty manager: keeps the filter image it is given.
package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

public class TXBeautyManager {
    public Bitmap filter;

    public void setFilter(Bitmap image) {
        filter = image;
    }
}
