/*
 * Sets the logged-in IM user's nickname and avatar URL through a single V2TIMUserFullInfo. The
 * result reaches the callback through done, with no extra step added.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class SetSelfProfileTask extends RoomTask {
    public SetSelfProfileTask(KaraokeRoomImpl room, String userName, String userAvatar, ActionCallback callback) {
        super(() -> {
            V2TIMUserFullInfo info = new V2TIMUserFullInfo();
            info.setNickname(userName);
            info.setFaceUrl(userAvatar);
            V2TIMManager.getInstance().setSelfInfo(info, KaraokeRoomImpl.done(callback, null));
        });
    }
}
