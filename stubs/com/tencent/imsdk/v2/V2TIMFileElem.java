// Stand-in for the IM SDK (see V2TIMManager): a file element.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.IOException;

public class V2TIMFileElem extends V2TIMElem {
    String path, fileName;
    File stored;

    public String getPath() { return path; }
    public String getFileName() { return fileName; }
    public String getUUID() { return uuid(stored); }
    public int getFileSize() { return stored == null ? 0 : (int) stored.length(); }
    public void getUrl(V2TIMValueCallback<String> callback) { url(stored, callback); }
    public void downloadFile(String path, V2TIMDownloadCallback callback) { download(stored, path, callback); }
    /**
     * The file is copied locally when the message is sent, not uploaded.
     */
    void upload() throws IOException { stored = upload(path); }
    String searchText() { return fileName; }
}
