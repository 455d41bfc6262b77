/*
 * Mutes or unmutes one remote user's audio, chosen by user id, on the room's TRTC engine.
 */
package karaoke.sdk.support.trtc.room.impl;

public class MuteRemoteAudioTask extends RoomTask {
    public MuteRemoteAudioTask(KaraokeRoomImpl room, String userId, boolean mute) {
        super(() -> room.trtcCloud.muteRemoteAudio(userId, mute));
    }
}
