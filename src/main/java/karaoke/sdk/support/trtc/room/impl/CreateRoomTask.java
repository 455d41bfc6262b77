/*
 * Runs createRoom with the numeric room id and the params; the checks, the IM calls and the answer
 * to callback all happen there.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;
import karaoke.sdk.support.trtc.room.RoomParam;

public class CreateRoomTask extends RoomTask {
    public CreateRoomTask(KaraokeRoomImpl room, int roomId, RoomParam roomParam, ActionCallback callback) {
        super(() -> room.createRoom(roomId, roomParam, callback));
    }
}
