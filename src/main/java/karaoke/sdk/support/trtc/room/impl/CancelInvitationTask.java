/*
 * Cancels a signalling invitation by its id and attaches the open room's signalling data. The
 * callback gets 0 on success or the SDK's error.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.imsdk.v2.V2TIMManager;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class CancelInvitationTask extends RoomTask {
    public CancelInvitationTask(KaraokeRoomImpl room, String inviteId, ActionCallback callback) {
        super(() -> V2TIMManager.getSignalingManager().cancel(inviteId, room.signalling(), KaraokeRoomImpl.done(callback, null)));
    }
}
