// Stand-in for the IM SDK (see V2TIMManager): makes, sends, stores and reads messages. A sent message
// goes into the conversations of the sender and of each receiver (unless a receiver opted out) and
// reaches the listeners when a receiver is the user logged in.
package com.tencent.imsdk.v2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class V2TIMMessageManager {
    public static final int V2TIM_RECEIVE_MESSAGE = 0, V2TIM_NOT_RECEIVE_MESSAGE = 1;
    static final V2TIMMessageManager instance = new V2TIMMessageManager();
    private static final Map<String, Integer> opts = new HashMap<>();
    private static long lastSeq, lastId;
    final List<V2TIMAdvancedMsgListener> listeners = new CopyOnWriteArrayList<>();

    static synchronized String newMsgID() {
        return "msg-" + System.currentTimeMillis() + "-" + ++lastId;
    }

    static int opt(String owner, String conversationID) {
        return opts.getOrDefault(owner + "/" + conversationID, V2TIM_RECEIVE_MESSAGE);
    }

    /** The id of the conversation that holds m for the user acting. */
    static String conversationID(V2TIMMessage m) {
        return m.groupID != null ? "group_" + m.groupID : "c2c_" + m.getUserID();
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        V2TIMManager.addListener(listeners, listener);
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.remove(listener);
    }

    /** Tells this app's listeners, when user is the one logged in. */
    private void tell(String user, Consumer<V2TIMAdvancedMsgListener> event) {
        for (V2TIMAdvancedMsgListener l : V2TIMManager.listening(user) ? listeners : Collections.<V2TIMAdvancedMsgListener>emptyList()) {
            V2TIMManager.event(() -> event.accept(l));
        }
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMTextElem e = new V2TIMTextElem();
        e.text = text;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createTextAtMessage(String text, List<String> atUserList) {
        V2TIMMessage m = createTextMessage(text);
        m.groupAtUserList = new ArrayList<>(atUserList);
        return m;
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description, byte[] extension) {
        V2TIMCustomElem e = new V2TIMCustomElem();
        e.data = data;
        e.description = description;
        e.extension = extension;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMImageElem e = new V2TIMImageElem();
        e.path = imagePath;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMSoundElem e = new V2TIMSoundElem();
        e.path = soundPath;
        e.duration = duration;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMVideoElem e = new V2TIMVideoElem();
        e.videoPath = videoFilePath;
        e.videoType = type;
        e.duration = duration;
        e.snapshotPath = snapshotPath;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMFileElem e = new V2TIMFileElem();
        e.path = filePath;
        e.fileName = fileName;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createLocationMessage(String desc, double longitude, double latitude) {
        V2TIMLocationElem e = new V2TIMLocationElem();
        e.desc = desc;
        e.longitude = longitude;
        e.latitude = latitude;
        return new V2TIMMessage(e);
    }

    public V2TIMMessage createFaceMessage(int index, byte[] data) {
        V2TIMFaceElem e = new V2TIMFaceElem();
        e.index = index;
        e.data = data;
        return new V2TIMMessage(e);
    }

    /** Null when there is nothing to merge, as the SDK does. */
    public V2TIMMessage createMergerMessage(List<V2TIMMessage> messageList, String title, List<String> abstractList, String compatibleText) {
        V2TIMMergerElem e = new V2TIMMergerElem();
        e.messages = messageList;
        e.title = title;
        e.abstractList = abstractList;
        return messageList == null || messageList.isEmpty() ? null : new V2TIMMessage(e);
    }

    public V2TIMMessage createForwardMessage(V2TIMMessage message) {
        return message == null ? null : new V2TIMMessage(message.elem);
    }

    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        // The offline push info argument is ignored here, whereas the SDK uses it to set the push
        // notification that receivers who are offline are shown.
        return send(message, receiver, groupID, priority, onlineUserOnly, callback);
    }

    String send(V2TIMMessage m, String receiver, String groupID, int priority, boolean onlineUserOnly, V2TIMValueCallback<V2TIMMessage> callback) {
        String me = V2TIMManager.me();
        boolean toGroup = groupID != null && !groupID.isEmpty();
        List<String> members = toGroup ? V2TIMGroupManager.memberIds(groupID) : null;
        int code = 0;
        String desc = "";
        if (!V2TIMManager.ready(callback)) {
            code = -1;
        } else if (m == null || m.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC || !toGroup && (receiver == null || receiver.isEmpty())) {
            code = V2TIMManager.ERR_INVALID_PARAMETERS;
            desc = "no message or receiver, or the message was sent";
        } else if (!toGroup && !V2TIMManager.users.containsKey(receiver) || toGroup && members == null) {
            code = toGroup ? V2TIMManager.ERR_GROUP_NOT_FOUND : V2TIMManager.ERR_USER_NOT_FOUND;
            desc = "unknown receiver: " + (toGroup ? groupID : receiver);
        } else if (toGroup && !members.contains(me)) {
            code = V2TIMManager.ERR_NO_PERMISSION;
            desc = "not a member of " + groupID;
        }
        try {
            for (V2TIMElem e = code == 0 ? m.elem : null; e != null; e = e.next) {
                e.upload();
            }
        } catch (IOException e) {
            m.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
            code = V2TIMManager.ERR_INVALID_PARAMETERS;
            desc = e.getMessage();
        }
        if (code > 0) {
            V2TIMManager.fail(callback, code, desc);
        }
        if (code != 0) {
            return m != null ? m.msgID : null;
        }
        V2TIMUserFullInfo self = V2TIMManager.known(me);
        m.sender = me;
        m.nickName = self.nickName;
        m.faceUrl = self.faceUrl;
        m.receiver = toGroup ? null : receiver;
        m.groupID = toGroup ? groupID : null;
        m.priority = priority;
        m.timestamp = System.currentTimeMillis() / 1000;
        m.seq = ++lastSeq;
        m.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        if (callback instanceof V2TIMSendCallback) {
            V2TIMManager.post(() -> ((V2TIMSendCallback<V2TIMMessage>) callback).onProgress(100));
        }
        V2TIMManager.succeed(callback, m);
        for (String owner : new LinkedHashSet<>(toGroup ? members : Arrays.asList(me, receiver))) {
            String id = toGroup ? "group_" + groupID : "c2c_" + (owner.equals(me) ? receiver : me);
            if (owner.equals(me) || opt(owner, id) != V2TIM_NOT_RECEIVE_MESSAGE) {
                if (!onlineUserOnly) {
                    V2TIMConversationManager.add(owner, id, m);
                }
                if (!owner.equals(me)) {
                    tell(owner, l -> l.onRecvNewMessage(m));
                    V2TIMManager.received(owner, m);
                }
            }
        }
        return m.msgID;
    }

    /** Newest first, older than lastMsg when given. */
    private void history(String conversationID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        if (!V2TIMConversationManager.valid(conversationID, callback)) {
            return;
        }
        V2TIMConversation c = V2TIMConversationManager.get(conversationID, false);
        List<V2TIMMessage> all = c != null ? c.messages : new ArrayList<>(), page = new ArrayList<>();
        int end = lastMsg == null ? all.size() : all.indexOf(lastMsg);
        for (int i = end - 1; i >= 0 && page.size() < count; i--) {
            page.add(all.get(i));
        }
        if (end < 0 || count <= 0) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "count is not positive or lastMsg is not in this conversation");
        } else {
            V2TIMManager.succeed(callback, page);
        }
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history("c2c_" + userID, count, lastMsg, callback);
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history("group_" + groupID, count, lastMsg, callback);
    }

    /** The acting user's conversations holding each message of list, or null after failing callback. */
    private static List<V2TIMConversation> held(List<V2TIMMessage> list, Object callback) {
        if (!V2TIMManager.ready(callback)) {
            return null;
        }
        List<V2TIMConversation> found = new ArrayList<>();
        for (V2TIMMessage m : list == null || list.isEmpty() ? Collections.<V2TIMMessage>singletonList(null) : list) {
            V2TIMConversation c = m == null ? null : V2TIMConversationManager.get(conversationID(m), false);
            if (c == null || !c.messages.contains(m)) {
                V2TIMManager.fail(callback, V2TIMManager.ERR_MESSAGE_NOT_FOUND, "message not found");
                return null;
            }
            found.add(c);
        }
        return found;
    }

    public void revokeMessage(V2TIMMessage msg, V2TIMCallback callback) {
        if (held(Collections.singletonList(msg), callback) == null) {
            return;
        }
        if (!V2TIMManager.me().equals(msg.sender) || msg.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NO_PERMISSION, "only a sent message of one's own can be revoked");
            return;
        }
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        V2TIMManager.succeed(callback);
        for (String holder : msg.holders) {
            if (!holder.equals(msg.sender)) {
                tell(holder, l -> l.onRecvMessageRevoked(msg.msgID));
            }
            String id = holder.equals(msg.sender) || msg.groupID != null ? conversationID(msg) : "c2c_" + msg.sender;
            V2TIMConversationManager.changed(V2TIMConversationManager.get(holder, id, false), false);
        }
    }

    /** The message object carries the changes; the other holders hear of them. */
    public void modifyMessage(V2TIMMessage msg, V2TIMCompleteCallback<V2TIMMessage> callback) {
        if (held(Collections.singletonList(msg), callback) == null) {
            return;
        }
        // Once the message is found in a conversation of the acting user, this stub always reports
        // success with code 0. The SDK can also report a failure from the server, such as a
        // conflict with another modification of the same message.
        V2TIMManager.post(() -> callback.onComplete(0, "", msg));
        for (String holder : msg.holders) {
            if (!holder.equals(V2TIMManager.me())) {
                tell(holder, l -> l.onRecvMessageModified(msg));
            }
        }
    }

    public void deleteMessageFromLocalStorage(V2TIMMessage msg, V2TIMCallback callback) {
        deleteMessages(Collections.singletonList(msg), callback);
    }

    public void deleteMessages(List<V2TIMMessage> messages, V2TIMCallback callback) {
        List<V2TIMConversation> found = held(messages, callback);
        for (int i = 0; found != null && i < found.size(); i++) {
            found.get(i).messages.remove(messages.get(i));
            messages.get(i).holders.remove(found.get(i).owner);
            V2TIMConversationManager.changed(found.get(i), false);
        }
        if (found != null) {
            V2TIMManager.succeed(callback);
        }
    }

    private void clear(String conversationID, V2TIMCallback callback) {
        if (V2TIMConversationManager.valid(conversationID, callback)) {
            V2TIMConversation c = V2TIMConversationManager.get(conversationID, true);
            c.messages.forEach(m -> m.holders.remove(c.owner));
            c.messages.clear();
            V2TIMConversationManager.changed(c, false);
            V2TIMManager.succeed(callback);
        }
    }

    public void clearC2CHistoryMessage(String userID, V2TIMCallback callback) {
        clear("c2c_" + userID, callback);
    }

    public void clearGroupHistoryMessage(String groupID, V2TIMCallback callback) {
        clear("group_" + groupID, callback);
    }

    private String insert(V2TIMMessage msg, String userID, String groupID, String sender, V2TIMValueCallback<V2TIMMessage> callback) {
        String id = groupID != null ? "group_" + groupID : "c2c_" + userID, me = V2TIMManager.me();
        if (!V2TIMConversationManager.valid(id, callback)) {
            return null;
        }
        if (msg == null || sender == null || sender.isEmpty() || msg.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "message or sender is empty, or the message was sent");
            return null;
        }
        msg.sender = sender;
        msg.groupID = groupID;
        msg.receiver = groupID != null ? null : sender.equals(userID) ? me : userID;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.seq = ++lastSeq;
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_IMPORTED;
        msg.readBy.add(me);
        V2TIMConversationManager.add(me, id, msg);
        V2TIMManager.succeed(callback, msg);
        return msg.msgID;
    }

    public String insertC2CMessageToLocalStorage(V2TIMMessage msg, String userID, String sender, V2TIMValueCallback<V2TIMMessage> callback) {
        return insert(msg, userID, null, sender, callback);
    }

    public String insertGroupMessageToLocalStorage(V2TIMMessage msg, String groupID, String sender, V2TIMValueCallback<V2TIMMessage> callback) {
        return insert(msg, null, groupID, sender, callback);
    }

    /** Marks a conversation read; the sender of the latest one-to-one message hears it. */
    private void markRead(String conversationID, V2TIMCallback callback) {
        if (!V2TIMConversationManager.valid(conversationID, callback)) {
            return;
        }
        V2TIMConversation c = V2TIMConversationManager.get(conversationID, true);
        V2TIMMessage latest = null;
        for (V2TIMMessage m : c.messages) {
            latest = !c.owner.equals(m.sender) && m.readBy.add(c.owner) ? m : latest;
        }
        V2TIMManager.succeed(callback);
        V2TIMConversationManager.changed(c, false);
        if (latest != null && latest.groupID == null) {
            List<V2TIMMessageReceipt> receipts = Collections.singletonList(V2TIMMessageReceipt.of(latest));
            tell(latest.sender, l -> l.onRecvC2CReadReceipt(receipts));
        }
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        markRead("c2c_" + userID, callback);
    }

    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        markRead("group_" + groupID, callback);
    }

    /** Tells each sender that the acting user read their message. */
    public void sendMessageReadReceipts(List<V2TIMMessage> messageList, V2TIMCallback callback) {
        List<V2TIMConversation> found = held(messageList, callback);
        for (int i = 0; found != null && i < found.size(); i++) {
            V2TIMMessage m = messageList.get(i);
            if (!m.isSelf() && m.readBy.add(V2TIMManager.me())) {
                V2TIMConversationManager.changed(found.get(i), false);
                List<V2TIMMessageReceipt> receipts = Collections.singletonList(V2TIMMessageReceipt.of(m));
                tell(m.sender, l -> l.onRecvMessageReadReceipts(receipts));
            }
        }
        if (found != null) {
            V2TIMManager.succeed(callback);
        }
    }

    public void getMessageReadReceipts(List<V2TIMMessage> messageList, V2TIMValueCallback<List<V2TIMMessageReceipt>> callback) {
        if (held(messageList, callback) != null) {
            List<V2TIMMessageReceipt> receipts = new ArrayList<>();
            messageList.forEach(m -> receipts.add(V2TIMMessageReceipt.of(m)));
            V2TIMManager.succeed(callback, receipts);
        }
    }

    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        if (V2TIMManager.ready(callback)) {
            List<V2TIMMessage> found = new ArrayList<>();
            for (V2TIMConversation c : V2TIMConversationManager.of(V2TIMManager.me()).values()) {
                c.messages.stream().filter(m -> messageIDList == null || messageIDList.contains(m.msgID)).forEach(found::add);
            }
            V2TIMManager.succeed(callback, found);
        }
    }

    public void searchLocalMessages(V2TIMMessageSearchParam p, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        if (!V2TIMManager.ready(callback)) {
            return;
        }
        V2TIMMessageSearchResult result = new V2TIMMessageSearchResult();
        int skip = p.pageIndex * p.pageSize;
        for (V2TIMConversation c : V2TIMConversationManager.of(V2TIMManager.me()).values()) {
            V2TIMMessageSearchResultItem item = new V2TIMMessageSearchResultItem();
            item.conversationID = c.conversationID;
            for (V2TIMMessage m : p.conversationID == null || p.conversationID.equals(c.conversationID) ? c.messages : item.messageList) {
                if (p.matches(m) && result.totalCount++ >= skip && result.totalCount <= skip + p.pageSize) {
                    item.messageList.add(m);
                }
            }
            if (!item.messageList.isEmpty()) {
                result.items.add(item);
            }
        }
        V2TIMManager.succeed(callback, result);
    }

    public void setC2CReceiveMessageOpt(List<String> userIDList, int opt, V2TIMCallback callback) {
        if (V2TIMManager.knownUsers(userIDList, callback)) {
            userIDList.forEach(userID -> opts.put(V2TIMManager.me() + "/c2c_" + userID, opt));
            V2TIMManager.succeed(callback);
        }
    }

    public void getC2CReceiveMessageOpt(List<String> userIDList, V2TIMValueCallback<List<V2TIMReceiveMessageOptInfo>> callback) {
        if (V2TIMManager.knownUsers(userIDList, callback)) {
            List<V2TIMReceiveMessageOptInfo> list = new ArrayList<>();
            for (String userID : userIDList) {
                V2TIMReceiveMessageOptInfo info = new V2TIMReceiveMessageOptInfo();
                info.userID = userID;
                info.opt = opt(V2TIMManager.me(), "c2c_" + userID);
                list.add(info);
            }
            V2TIMManager.succeed(callback, list);
        }
    }

    public void setGroupReceiveMessageOpt(String groupID, int opt, V2TIMCallback callback) {
        if (V2TIMConversationManager.valid("group_" + groupID, callback)) {
            opts.put(V2TIMManager.me() + "/group_" + groupID, opt);
            V2TIMManager.succeed(callback);
        }
    }
}
