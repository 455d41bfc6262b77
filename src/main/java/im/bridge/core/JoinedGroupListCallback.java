package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;

import imbridge.core.impl.IMHelper;

import java.util.List;

/** Answers getJoinedGroupList: {type, code: 0, groupInfoList} or the error. */
public class JoinedGroupListCallback extends IMHelper.ValueReply<List<V2TIMGroupInfo>> {
    public JoinedGroupListCallback(IMHelper helper, JSCallback callback) {
        // Each group info goes through helper.toJson into the reply's groupInfoList array.
        super("getJoinedGroupList", "groupInfoList", callback, helper::toJson);
    }
}
