/*
 * Sets a seat's mute flag through changeSeat; the edit always returns null, so unlike a kick there
 * is no empty-seat check.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class MuteSeatTask extends RoomTask {
    public MuteSeatTask(KaraokeRoomImpl room, int seatIndex, boolean mute, ActionCallback callback) {
        super(() -> room.changeSeat(seatIndex, true, callback, seat -> {
            seat.mute = mute;
            return null;
        }));
    }
}
