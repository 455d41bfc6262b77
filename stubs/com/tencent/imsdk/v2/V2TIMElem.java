// Stand-in for the IM SDK (see V2TIMManager): a message element; more elements can follow it.
// Media elements keep their uploaded file in the store's folder under the app's files dir.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class V2TIMElem {
    V2TIMElem next;

    public void appendElem(V2TIMElem elem) {
        V2TIMElem last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = elem;
    }

    public V2TIMElem getNextElem() { return next; }

    /** Uploads the element's files when the message is sent; throws when a file is missing. */
    void upload() throws IOException {}

    /** Text that local search looks in. */
    String searchText() { return ""; }

    /**
     * Copies the file into an imstore folder under the app's files dir, giving it a random prefix
     * so two sends of the same file don't collide; the real SDK uploads it to its server instead.
     */
    static File upload(String path) throws IOException {
        File source = new File(path == null ? "" : path);
        if (!source.isFile()) {
            throw new IOException("file not found: " + path);
        }
        File dir = new File(V2TIMManager.appContext.getFilesDir(), "imstore");
        dir.mkdirs();
        File stored = new File(dir, UUID.randomUUID() + "_" + source.getName());
        copy(source, stored, null);
        return stored;
    }

    /**
     * Gives a file: URL that points at the local copy, where the real SDK gives a download URL on
     * its server.
     */
    static String url(File stored) { return stored == null ? null : "file:" + stored.getAbsolutePath(); }

    static String uuid(File stored) { return stored == null ? null : stored.getName(); }

    static void url(File stored, V2TIMValueCallback<String> callback) {
        if (stored == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "not uploaded");
        } else {
            V2TIMManager.succeed(callback, url(stored));
        }
    }

    /** Copies a stored file out to path, telling progress then success. */
    static void download(File stored, String path, V2TIMDownloadCallback callback) {
        // Downloading here is only a local copy of the stored file, not a transfer from the server
        // as in the real SDK.
        if (stored == null || path == null || path.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, stored == null ? "not uploaded" : "path is empty");
            return;
        }
        try {
            copy(stored, new File(path), callback);
            V2TIMManager.post(callback::onSuccess);
        } catch (IOException e) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, e.getMessage());
        }
    }

    private static void copy(File from, File to, V2TIMDownloadCallback callback) throws IOException {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        long total = from.length(), done = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (callback != null) {
                    V2ProgressInfo info = new V2ProgressInfo(done, total);
                    V2TIMManager.post(() -> callback.onProgress(info));
                }
            }
        }
    }

    public static class V2ProgressInfo {
        private final long currentSize, totalSize;

        V2ProgressInfo(long current, long total) {
            currentSize = current;
            totalSize = total;
        }

        public long getCurrentSize() { return currentSize; }
        public long getTotalSize() { return totalSize; }
    }
}
