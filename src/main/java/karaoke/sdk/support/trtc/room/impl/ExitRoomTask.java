/*
 * Runs exitRoom, which frees this user's seat and quits the room's group.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class ExitRoomTask extends RoomTask {
    public ExitRoomTask(KaraokeRoomImpl room, ActionCallback callback) {
        super(() -> room.exitRoom(callback));
    }
}
