/*
 * Emits onMusicStopped with room.currentMusicId, read when the task runs.
 */
package karaoke.sdk.support.trtc.room.impl;

public class MusicStoppedTask extends RoomTask {
    public MusicStoppedTask(KaraokeRoomImpl room) {
        super(() -> room.emit("onMusicStopped", "musicId", room.currentMusicId));
    }
}
