/*
 * Runs enterRoom, which joins the room's group, loads the room and enters its audio.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class EnterRoomTask extends RoomTask {
    public EnterRoomTask(KaraokeRoomImpl room, int roomId, ActionCallback callback) {
        super(() -> room.enterRoom(roomId, callback));
    }
}
