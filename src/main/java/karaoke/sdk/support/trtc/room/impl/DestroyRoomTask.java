/*
 * Runs destroyRoom, which dismisses the open room's group and then closes the room.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class DestroyRoomTask extends RoomTask {
    public DestroyRoomTask(KaraokeRoomImpl room, ActionCallback callback) {
        super(() -> room.destroyRoom(callback));
    }
}
