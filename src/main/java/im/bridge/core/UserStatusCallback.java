package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMUserStatus;

import imbridge.core.impl.IMHelper;

import java.util.List;

/** Answers getUserStatus: {type, code: 0, userStatusList} or the error. */
public class UserStatusCallback extends IMHelper.ValueReply<List<V2TIMUserStatus>> {
    public UserStatusCallback(IMHelper helper, JSCallback callback) {
        // Each status goes through helper.toJson and is listed under userStatusList.
        super("getUserStatus", "userStatusList", callback, helper::toJson);
    }
}
