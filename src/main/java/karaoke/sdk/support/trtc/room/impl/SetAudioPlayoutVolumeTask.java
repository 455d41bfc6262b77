/*
 * Sets the playback volume on the room's TRTC engine.
 */
package karaoke.sdk.support.trtc.room.impl;

public class SetAudioPlayoutVolumeTask extends RoomTask {
    public SetAudioPlayoutVolumeTask(KaraokeRoomImpl room, int volume) {
        super(() -> room.trtcCloud.setAudioPlayoutVolume(volume));
    }
}
