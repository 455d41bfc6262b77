/*
 * Sends a custom room message: cmd and message go into a JSON object written as UTF-8 bytes, with
 * null text. For example, cmd "x" and message "y" produce {"cmd":"x","message":"y"}.
 */
package karaoke.sdk.support.trtc.room.impl;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import karaoke.sdk.support.trtc.room.ActionCallback;

public class SendRoomCustomMsgTask extends RoomTask {
    public SendRoomCustomMsgTask(KaraokeRoomImpl room, String cmd, String message, ActionCallback callback) {
        super(() -> room.send(null, new JSONObject().fluentPut("cmd", cmd).fluentPut("message", message)
                .toJSONString().getBytes(StandardCharsets.UTF_8), callback));
    }
}
