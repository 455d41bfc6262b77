/*
 * Relays simple IM messages to the helper's simple-message callback, whether one-to-one or group,
 * text or custom. Each handler passes the message id, the sender's id and the group id to tell,
 * which builds the reply and sends it.
 */
package imbridge.core.impl;

import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;

/** Forwards text and custom messages to helper.simpleMsgCallback: {type, msgId, sender, groupId, textMsg or customMsg}. */
public class SimpleMsgListener extends V2TIMSimpleMsgListener {
    private final IMHelper helper;

    public SimpleMsgListener(IMHelper helper) {
        this.helper = helper;
    }

    /**
     * Payload bytes become a String in the platform default charset. Null data gives a null value
     * under key.
     */
    private void tell(String type, String msgId, String sender, String groupId, String key, byte[] data) {
        IMHelper.send(helper.simpleMsgCallback, IMHelper.fill(IMHelper.reply(type), "msgId", msgId, "sender", sender, "groupId", groupId,
                key, data != null ? new String(data) : null));
    }

    @Override
    public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
        // Text is turned into bytes and back so that both message kinds can share tell. One-to-one
        // messages carry a null groupId.
        tell("onRecvC2CTextMessage", msgID, sender.getUserID(), null, "textMsg", text.getBytes());
    }

    @Override
    public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
        tell("onRecvC2CCustomMessage", msgID, sender.getUserID(), null, "customMsg", customData);
    }

    @Override
    public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
        tell("onRecvGroupTextMessage", msgID, sender.getUserID(), groupID, "textMsg", text.getBytes());
    }

    @Override
    public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
        tell("onRecvGroupCustomMessage", msgID, sender.getUserID(), groupID, "customMsg", customData);
    }
}
