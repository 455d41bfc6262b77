/*
 * Looks up IM groups by room id and reports them as RoomInfo. The ids are stringified with
 * KaraokeRoomImpl.strings first. A failed request answers with its code and an empty list; a
 * successful one answers 0 with one RoomInfo for each group found.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;

import java.util.ArrayList;
import java.util.List;

import karaoke.sdk.support.trtc.room.RoomInfo;
import karaoke.sdk.support.trtc.room.RoomInfoListCallback;

public class GetRoomInfoListTask extends RoomTask {
    public GetRoomInfoListTask(KaraokeRoomImpl room, List<?> roomIds, RoomInfoListCallback callback) {
        super(() -> V2TIMManager.getGroupManager().getGroupsInfo(KaraokeRoomImpl.strings(roomIds),
                KaraokeRoomImpl.<List<V2TIMGroupInfoResult>>value((code, msg) -> callback.onResult(code, msg, new ArrayList<>()), results -> {
                    List<RoomInfo> rooms = new ArrayList<>();
                    for (V2TIMGroupInfoResult result : results) {
                        V2TIMGroupInfo group = result.getGroupInfo();
                        // Results with a non-zero code or no group are dropped. Asking for three
                        // ids where one is unknown therefore gives two rooms, and the code is
                        // still 0.
                        if (result.getResultCode() == 0 && group != null) {
                            RoomInfo info = new RoomInfo();
                            info.roomId = group.getGroupID();
                            info.roomName = group.getGroupName();
                            info.coverUrl = group.getFaceUrl();
                            info.ownerId = group.getOwner();
                            info.memberCount = group.getMemberCount();
                            rooms.add(info);
                        }
                    }
                    callback.onResult(0, "success", rooms);
                })));
    }
}
