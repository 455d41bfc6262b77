/*
 * Rejects an IM signaling invitation by its id, attaching the room's signalling data and passing
 * the callback through done with no extra step.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.imsdk.v2.V2TIMManager;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class RejectInvitationTask extends RoomTask {
    public RejectInvitationTask(KaraokeRoomImpl room, String inviteId, ActionCallback callback) {
        super(() -> V2TIMManager.getSignalingManager().reject(inviteId, room.signalling(), KaraokeRoomImpl.done(callback, null)));
    }
}
