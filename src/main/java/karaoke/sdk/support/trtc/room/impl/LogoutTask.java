/*
 * Logs the IM user out; done wraps the callback together with a step that sets room.userId to
 * null.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.imsdk.v2.V2TIMManager;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class LogoutTask extends RoomTask {
    public LogoutTask(KaraokeRoomImpl room, ActionCallback callback) {
        super(() -> V2TIMManager.getInstance().logout(KaraokeRoomImpl.done(callback, () -> room.userId = null)));
    }
}
