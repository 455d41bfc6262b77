/*
 * Frees the caller's own seat through changeSeat and KaraokeRoomImpl.free. It reports code -1 "not
 * on a seat" only when mySeat() is negative while a room id is set; otherwise mySeat()'s value
 * goes to changeSeat.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class LeaveSeatTask extends RoomTask {
    public LeaveSeatTask(KaraokeRoomImpl room, ActionCallback callback) {
        super(() -> {
            if (room.mySeat() < 0 && room.service.roomId != null) {
                callback.onResult(-1, "not on a seat");
            } else {
                room.changeSeat(room.mySeat(), false, callback, KaraokeRoomImpl::free);
            }
        });
    }
}
