package imbridge.core.impl;

import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMUserStatus;

import java.util.List;

/** Forwards the SDK's connection and self events to helper.sdkCallback. */
public class SDKListener extends V2TIMSDKListener {
    private final IMHelper helper;

    public SDKListener(IMHelper helper) {
        this.helper = helper;
    }

    private void tell(String type, String key, Object value) {
        IMHelper.event(helper.sdkCallback, type, key, value);
    }

    @Override
    public void onConnecting() {
        tell("onConnecting", null, null);
    }

    @Override
    public void onConnectSuccess() {
        tell("onConnectSuccess", null, null);
    }

    @Override
    public void onConnectFailed(int code, String error) {
        IMHelper.send(helper.sdkCallback, IMHelper.error("onConnectFailed", code, error));
    }

    @Override
    public void onKickedOffline() {
        tell("onKickedOffline", null, null);
    }

    @Override
    public void onUserSigExpired() {
        tell("onUserSigExpired", null, null);
    }

    @Override
    public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
        tell("onSelfInfoUpdated", "userInfo", helper.userToJson(info));
    }

    @Override
    public void onUserStatusChanged(List<V2TIMUserStatus> userStatusList) {
        tell("onUserStatusChanged", "userStatusList", IMHelper.list(userStatusList, helper::userStatusToJson));
    }
}
