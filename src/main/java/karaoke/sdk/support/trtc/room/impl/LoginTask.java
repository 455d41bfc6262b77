/*
 * Runs the room's login with the app id, user id and signature, passing the callback straight
 * through.
 */
package karaoke.sdk.support.trtc.room.impl;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class LoginTask extends RoomTask {
    public LoginTask(KaraokeRoomImpl room, int sdkAppId, String userId, String userSig, ActionCallback callback) {
        super(() -> room.login(sdkAppId, userId, userSig, callback));
    }
}
