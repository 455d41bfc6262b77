/*
 * Looks up IM user profiles by id and reports them as UserInfo, copying the id, nickname and
 * avatar URL. The ids are stringified first. A failed request answers with its code and an empty
 * list.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import java.util.ArrayList;
import java.util.List;

import karaoke.sdk.support.trtc.room.UserInfo;
import karaoke.sdk.support.trtc.room.UserInfoListCallback;

public class GetUserInfoListTask extends RoomTask {
    public GetUserInfoListTask(KaraokeRoomImpl room, List<?> userIds, UserInfoListCallback callback) {
        super(() -> V2TIMManager.getInstance().getUsersInfo(KaraokeRoomImpl.strings(userIds),
                KaraokeRoomImpl.<List<V2TIMUserFullInfo>>value((code, msg) -> callback.onResult(code, msg, new ArrayList<>()), infos -> {
                    List<UserInfo> users = new ArrayList<>();
                    // Every returned profile becomes an entry; unlike the room lookup, there is no
                    // per-item result code to filter on.
                    for (V2TIMUserFullInfo info : infos) {
                        UserInfo user = new UserInfo();
                        user.userId = info.getUserID();
                        user.userName = info.getNickName();
                        user.userAvatar = info.getFaceUrl();
                        users.add(user);
                    }
                    callback.onResult(0, "success", users);
                })));
    }
}
