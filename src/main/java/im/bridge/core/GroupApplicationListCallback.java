package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMGroupApplicationResult;

import imbridge.core.impl.IMHelper;

/** Answers getGroupApplicationList: {type, code: 0, unreadCount, groupApplicationList} or the error. */
public class GroupApplicationListCallback extends IMHelper.ValueReply<V2TIMGroupApplicationResult> {
    public GroupApplicationListCallback(IMHelper helper, JSCallback callback) {
        // There is no key, so unreadCount and groupApplicationList merge into the reply itself.
        super("getGroupApplicationList", null, callback, helper::toJson);
    }
}
