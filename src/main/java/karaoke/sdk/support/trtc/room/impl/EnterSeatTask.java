/*
 * Seats this user on a request from any member. A user who already holds a seat is refused, and
 * take rejects a seat that is closed or taken.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class EnterSeatTask extends RoomTask {
    public EnterSeatTask(KaraokeRoomImpl room, int seatIndex, ActionCallback callback) {
        super(() -> room.changeSeat(seatIndex, false, callback,
                seat -> room.mySeat() >= 0 ? "already on a seat" : KaraokeRoomImpl.take(seat, room.userId)));
    }
}
