/*
 * Turns IM SDK connection and self-profile events into messages on the SDK callback that the
 * helper holds. Each event goes out through tell, which passes the event name and its key-value
 * pairs to helper.emit. Status lists are first converted item by item with helper.toJson.
 */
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

    private void tell(String type, Object... kv) {
        helper.emit(helper.sdkCallback, type, kv);
    }

    @Override
    public void onConnecting() {
        tell("onConnecting");
    }

    @Override
    public void onConnectSuccess() {
        tell("onConnectSuccess");
    }

    @Override
    public void onConnectFailed(int code, String error) {
        // A connection failure does not go through tell. IMHelper.error builds the reply from the
        // code and message, and IMHelper.send delivers it.
        IMHelper.send(helper.sdkCallback, IMHelper.error("onConnectFailed", code, error));
    }

    @Override
    public void onKickedOffline() {
        tell("onKickedOffline");
    }

    @Override
    public void onUserSigExpired() {
        tell("onUserSigExpired");
    }

    @Override
    public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
        tell("onSelfInfoUpdated", "userInfo", info);
    }

    @Override
    public void onUserStatusChanged(List<V2TIMUserStatus> userStatusList) {
        tell("onUserStatusChanged", "userStatusList", IMHelper.list(userStatusList, helper::toJson));
    }
}
