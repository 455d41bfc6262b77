/*
 * Mutes or unmutes local audio on the room's TRTC engine.
 */
package karaoke.sdk.support.trtc.room.impl;

public class MuteLocalAudioTask extends RoomTask {
    public MuteLocalAudioTask(KaraokeRoomImpl room, boolean mute) {
        super(() -> room.trtcCloud.muteLocalAudio(mute));
    }
}
