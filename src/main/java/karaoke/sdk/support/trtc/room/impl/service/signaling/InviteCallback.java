/*
 * Turns the IM SDK's answer to a sent invitation into a result for the room's
 * SendInvitationCallback.
 */
package karaoke.sdk.support.trtc.room.impl.service.signaling;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.liteav.basic.log.TXCLog;

import karaoke.sdk.support.trtc.room.impl.SendInvitationCallback;

/** Hands the IM answer to an invitation sent from the room to its callback. */
public class InviteCallback implements V2TIMCallback {
    private final RoomService roomService;
    private final SendInvitationCallback callback;

    public InviteCallback(RoomService roomService, SendInvitationCallback callback) {
        this.roomService = roomService;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // Success is reported as code 0 with a fixed message.
        callback.onResult(0, "send invitation success");
    }

    @Override
    public void onError(int code, String desc) {
        // A failure is logged with the roomId held when it fails, then passed on with the IM code
        // and description unchanged.
        TXCLog.e("TXRoomService", "invitation in room " + roomService.roomId + " failed: " + code + " " + desc);
        callback.onResult(code, desc);
    }
}
