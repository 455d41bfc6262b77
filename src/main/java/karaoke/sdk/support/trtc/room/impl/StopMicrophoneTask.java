/*
 * Stops local audio capture on the room's TRTC engine.
 */
package karaoke.sdk.support.trtc.room.impl;

public class StopMicrophoneTask extends RoomTask {
    public StopMicrophoneTask(KaraokeRoomImpl room) {
        super(() -> room.trtcCloud.stopLocalAudio());
    }
}
