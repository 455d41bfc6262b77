// Stand-in for the IM SDK (see V2TIMManager): a sound element.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.IOException;

public class V2TIMSoundElem extends V2TIMElem {
    String path;
    int duration;
    File stored;

    public String getPath() { return path; }
    public String getUUID() { return uuid(stored); }
    public int getDataSize() { return stored == null ? 0 : (int) stored.length(); }
    public int getDuration() { return duration; }
    public void getUrl(V2TIMValueCallback<String> callback) { url(stored, callback); }
    public void downloadSound(String path, V2TIMDownloadCallback callback) { download(stored, path, callback); }
    void upload() throws IOException { stored = upload(path); }
}
