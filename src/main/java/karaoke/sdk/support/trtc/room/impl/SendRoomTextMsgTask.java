/*
 * Sends plain text to the room: send gets the message and null in place of custom bytes.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class SendRoomTextMsgTask extends RoomTask {
    public SendRoomTextMsgTask(KaraokeRoomImpl room, String message, ActionCallback callback) {
        super(() -> room.send(message, null, callback));
    }
}
