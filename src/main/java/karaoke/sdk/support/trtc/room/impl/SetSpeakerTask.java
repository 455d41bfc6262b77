/*
 * Routes audio output to the speaker when useSpeaker is true, and to the earpiece otherwise.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.trtc.TRTCCloudDef;

public class SetSpeakerTask extends RoomTask {
    public SetSpeakerTask(KaraokeRoomImpl room, boolean useSpeaker) {
        super(() -> room.trtcCloud.setAudioRoute(useSpeaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE));
    }
}
