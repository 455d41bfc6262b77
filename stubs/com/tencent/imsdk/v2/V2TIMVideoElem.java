// Stand-in for the IM SDK (see V2TIMManager): a video element with its snapshot.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.IOException;

public class V2TIMVideoElem extends V2TIMElem {
    String videoPath, videoType, snapshotPath;
    int duration;
    File video, snapshot;

    public String getVideoPath() { return videoPath; }
    public String getVideoType() { return videoType; }
    public String getVideoUUID() { return uuid(video); }
    public int getVideoSize() { return video == null ? 0 : (int) video.length(); }
    public int getDuration() { return duration; }
    public String getSnapshotPath() { return snapshotPath; }
    public String getSnapshotUUID() { return uuid(snapshot); }
    public int getSnapshotSize() { return snapshot == null ? 0 : (int) snapshot.length(); }
    public void getVideoUrl(V2TIMValueCallback<String> callback) { url(video, callback); }
    public void getSnapshotUrl(V2TIMValueCallback<String> callback) { url(snapshot, callback); }
    public void downloadVideo(String path, V2TIMDownloadCallback callback) { download(video, path, callback); }
    public void downloadSnapshot(String path, V2TIMDownloadCallback callback) { download(snapshot, path, callback); }

    void upload() throws IOException {
        video = upload(videoPath);
        snapshot = snapshotPath == null || snapshotPath.isEmpty() ? null : upload(snapshotPath);
    }
}
