package imbridge.core.impl;

import com.tencent.imsdk.v2.V2TIMFriendApplication;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendshipListener;

import java.util.List;

/** Forwards each friendship event to the helper's friendCallback, with the event's name as type. */
public class FriendListener extends V2TIMFriendshipListener {
    private final IMHelper helper;

    public FriendListener(IMHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onFriendApplicationListAdded(List<V2TIMFriendApplication> applicationList) {
        helper.emit(helper.friendCallback, "onFriendApplicationListAdded", "applicationList", applicationList);
    }

    @Override
    public void onFriendApplicationListDeleted(List<String> userIDList) {
        helper.emit(helper.friendCallback, "onFriendApplicationListDeleted", "userIdList", userIDList);
    }

    @Override
    public void onFriendApplicationListRead() {
        helper.emit(helper.friendCallback, "onFriendApplicationListRead");
    }

    @Override
    public void onFriendListAdded(List<V2TIMFriendInfo> users) {
        helper.emit(helper.friendCallback, "onFriendListAdded", "friendInfoList", users);
    }

    @Override
    public void onFriendListDeleted(List<String> userList) {
        helper.emit(helper.friendCallback, "onFriendListDeleted", "userIdList", userList);
    }

    @Override
    public void onBlackListAdd(List<V2TIMFriendInfo> infoList) {
        helper.emit(helper.friendCallback, "onBlackListAdd", "friendInfoList", infoList);
    }

    @Override
    public void onBlackListDeleted(List<String> userList) {
        helper.emit(helper.friendCallback, "onBlackListDeleted", "userIdList", userList);
    }

    @Override
    public void onFriendInfoChanged(List<V2TIMFriendInfo> infoList) {
        helper.emit(helper.friendCallback, "onFriendInfoChanged", "friendInfoList", infoList);
    }
}
