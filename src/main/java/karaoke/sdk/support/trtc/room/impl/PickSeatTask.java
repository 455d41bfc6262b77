/*
 * Puts the given user on a seat through changeSeat, with KaraokeRoomImpl.take making the seat edit
 * and giving its result.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class PickSeatTask extends RoomTask {
    public PickSeatTask(KaraokeRoomImpl room, int seatIndex, String userId, ActionCallback callback) {
        super(() -> room.changeSeat(seatIndex, true, callback, seat -> KaraokeRoomImpl.take(seat, userId)));
    }
}
