package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult;

import imbridge.core.impl.IMHelper;

/** Answers getFriendApplicationList: {type, code: 0, unreadCount, friendApplicationList} or the error. */
public class FriendApplicationListCallback extends IMHelper.ValueReply<V2TIMFriendApplicationResult> {
    public FriendApplicationListCallback(IMHelper helper, JSCallback callback) {
        // The key is null, so the result's getters merge into the reply as unreadCount and
        // friendApplicationList.
        super("getFriendApplicationList", null, callback, helper::toJson);
    }
}
