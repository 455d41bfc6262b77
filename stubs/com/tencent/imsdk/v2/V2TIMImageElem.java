// Stand-in for the IM SDK (see V2TIMManager): an image element; once sent, its original, thumb and
// large images all name the uploaded file.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem extends V2TIMElem {
    String path;
    File stored;

    public String getPath() { return path; }

    public List<V2TIMImage> getImageList() {
        List<V2TIMImage> list = new ArrayList<>();
        for (int type = 0; stored != null && type < 3; type++) {
            list.add(new V2TIMImage(type));
        }
        return list;
    }

    void upload() throws IOException { stored = upload(path); }

    public class V2TIMImage {
        private final int type;

        V2TIMImage(int type) { this.type = type; }

        public String getUUID() { return type + "_" + uuid(stored); }
        public int getType() { return type; }
        /**
         * Every type gives the one file's size; SDK thumbs are scaled.
         */
        public int getSize() { return (int) stored.length(); }
        public String getUrl() { return url(stored); }
        public void downloadImage(String path, V2TIMDownloadCallback callback) { download(stored, path, callback); }
    }
}
