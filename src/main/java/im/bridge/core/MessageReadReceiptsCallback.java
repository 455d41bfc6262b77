package im.bridge.core;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMMessageReceipt;

import java.util.List;

import imbridge.core.impl.IMHelper;

/** Replies to getMessageReadReceipts with the receipts. */
public class MessageReadReceiptsCallback extends IMHelper.ValueReply<List<V2TIMMessageReceipt>> {
    public MessageReadReceiptsCallback(IMHelper helper, JSCallback callback) {
        // Receipts are converted through helper.toJson and sent under receiptList, one object per
        // receipt.
        super("getMessageReadReceipts", "receiptList", callback, helper::toJson);
    }
}
