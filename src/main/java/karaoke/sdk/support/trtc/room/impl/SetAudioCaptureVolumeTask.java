/*
 * Sets the microphone capture volume on the room's TRTC engine.
 */
package karaoke.sdk.support.trtc.room.impl;

public class SetAudioCaptureVolumeTask extends RoomTask {
    public SetAudioCaptureVolumeTask(KaraokeRoomImpl room, int volume) {
        super(() -> room.trtcCloud.setAudioCaptureVolume(volume));
    }
}
