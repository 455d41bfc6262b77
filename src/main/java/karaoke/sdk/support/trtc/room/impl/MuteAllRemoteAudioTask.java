/*
 * Mutes or unmutes every remote user's audio on the room's TRTC engine.
 */
package karaoke.sdk.support.trtc.room.impl;

public class MuteAllRemoteAudioTask extends RoomTask {
    public MuteAllRemoteAudioTask(KaraokeRoomImpl room, boolean mute) {
        super(() -> room.trtcCloud.muteAllRemoteAudio(mute));
    }
}
