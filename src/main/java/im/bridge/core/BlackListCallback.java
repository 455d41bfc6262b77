package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMFriendInfo;

import imbridge.core.impl.IMHelper;

import java.util.List;

/** Answers getBlackList: {type, code: 0, friendInfoList} or the error. */
public class BlackListCallback extends IMHelper.ValueReply<List<V2TIMFriendInfo>> {
    public BlackListCallback(IMHelper helper, JSCallback callback) {
        // Each friend info goes through helper.toJson and lands in the friendInfoList array.
        super("getBlackList", "friendInfoList", callback, helper::toJson);
    }
}
