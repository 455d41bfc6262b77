/*
 * Starts local audio capture at the quality last stored in room.audioQuality.
 */
package karaoke.sdk.support.trtc.room.impl;

public class StartMicrophoneTask extends RoomTask {
    public StartMicrophoneTask(KaraokeRoomImpl room) {
        super(() -> room.trtcCloud.startLocalAudio(room.audioQuality));
    }
}
