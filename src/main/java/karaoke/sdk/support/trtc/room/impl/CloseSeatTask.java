/*
 * Lets the owner close or reopen a seat. Closing empties the seat and marks it CLOSED; reopening
 * turns a CLOSED seat FREE and leaves any other status as it is.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class CloseSeatTask extends RoomTask {
    public CloseSeatTask(KaraokeRoomImpl room, int seatIndex, boolean close, ActionCallback callback) {
        super(() -> room.changeSeat(seatIndex, true, callback, seat -> {
            if (close) {
                KaraokeRoomImpl.free(seat);
            }
            seat.status = close ? KaraokeRoomImpl.CLOSED : seat.status == KaraokeRoomImpl.CLOSED ? KaraokeRoomImpl.FREE : seat.status;
            return null;
        }));
    }
}
