/*
 * Applies the audio quality and stores it in room.audioQuality, which StartMicrophoneTask reads
 * later.
 */
package karaoke.sdk.support.trtc.room.impl;

public class SetAudioQualityTask extends RoomTask {
    public SetAudioQualityTask(KaraokeRoomImpl room, int quality) {
        super(() -> room.trtcCloud.setAudioQuality(room.audioQuality = quality));
    }
}
