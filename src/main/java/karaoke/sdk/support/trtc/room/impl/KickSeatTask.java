/*
 * Frees an occupied seat through changeSeat; an empty seat (null userId) yields the text "seat is
 * empty" instead of calling KaraokeRoomImpl.free.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class KickSeatTask extends RoomTask {
    public KickSeatTask(KaraokeRoomImpl room, int seatIndex, ActionCallback callback) {
        super(() -> room.changeSeat(seatIndex, true, callback,
                seat -> seat.userId == null ? "seat is empty" : KaraokeRoomImpl.free(seat)));
    }
}
