package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMFriendInfo;

import imbridge.core.impl.IMHelper;

import java.util.List;

/** Answers getFriendList: {type, code: 0, friendInfoList} or the error. */
public class FriendListCallback extends IMHelper.ValueReply<List<V2TIMFriendInfo>> {
    public FriendListCallback(IMHelper helper, JSCallback callback) {
        // Each friend info is converted through helper.toJson into the list under friendInfoList.
        super("getFriendList", "friendInfoList", callback, helper::toJson);
    }
}
