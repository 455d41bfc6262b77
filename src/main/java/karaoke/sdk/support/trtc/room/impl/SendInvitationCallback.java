package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

/** Posts an invitation's result through the room, so it comes after the sender has kept the invite id. */
public class SendInvitationCallback implements ActionCallback {
    private final KaraokeRoomImpl room;
    private final ActionCallback callback;

    public SendInvitationCallback(KaraokeRoomImpl room, ActionCallback callback) {
        this.room = room;
        this.callback = callback;
    }

    @Override
    public void onResult(int code, String msg) {
        // The result is posted, never delivered inline, so even a result reported during the send
        // call waits until the invite id is kept.
        room.post(() -> callback.onResult(code, msg));
    }
}
