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

    /**
     * kv holds keys and values in turn. emit runs each value through toJson and drops a trailing
     * key that has no value.
     */
    private void tell(String type, Object... kv) {
        helper.emit(helper.friendCallback, type, kv);
    }

    @Override
    public void onFriendApplicationListAdded(List<V2TIMFriendApplication> applicationList) {
        // toJson turns each application into an object of its getters.
        tell("onFriendApplicationListAdded", "applicationList", applicationList);
    }

    @Override
    public void onFriendApplicationListDeleted(List<String> userIDList) {
        tell("onFriendApplicationListDeleted", "userIdList", userIDList);
    }

    @Override
    public void onFriendApplicationListRead() {
        // This event has no pairs, so it sends only type and code.
        tell("onFriendApplicationListRead");
    }

    @Override
    public void onFriendListAdded(List<V2TIMFriendInfo> users) {
        // Friend infos become objects of their getters under friendInfoList.
        tell("onFriendListAdded", "friendInfoList", users);
    }

    @Override
    public void onFriendListDeleted(List<String> userList) {
        // Deleted users arrive as ids only, under userIdList.
        tell("onFriendListDeleted", "userIdList", userList);
    }

    @Override
    public void onBlackListAdd(List<V2TIMFriendInfo> infoList) {
        tell("onBlackListAdd", "friendInfoList", infoList);
    }

    @Override
    public void onBlackListDeleted(List<String> userList) {
        tell("onBlackListDeleted", "userIdList", userList);
    }

    @Override
    public void onFriendInfoChanged(List<V2TIMFriendInfo> infoList) {
        tell("onFriendInfoChanged", "friendInfoList", infoList);
    }
}
