package imbridge.core.impl;

import static com.tencent.imsdk.v2.V2TIMManager.ERR_INVALID_PARAMETERS;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMFaceElem;
import com.tencent.imsdk.v2.V2TIMFileElem;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMLocationElem;
import com.tencent.imsdk.v2.V2TIMMergerElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageManager;
import com.tencent.imsdk.v2.V2TIMMessageReceipt;
import com.tencent.imsdk.v2.V2TIMMessageSearchParam;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMSoundElem;
import com.tencent.imsdk.v2.V2TIMTextElem;
import com.tencent.imsdk.v2.V2TIMVideoElem;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendApplication;
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMFriendSearchParam;
import com.tencent.imsdk.v2.V2TIMFriendshipManager;
import com.tencent.imsdk.v2.V2TIMGroupApplication;
import com.tencent.imsdk.v2.V2TIMGroupApplicationResult;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupManager;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberSearchParam;
import com.tencent.imsdk.v2.V2TIMGroupSearchParam;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import im.bridge.core.TRTCModule;

/**
 * The IM module's worker: reads each call's keys, calls the SDK and replies to script with
 * {type: the method's name, code: 0 or the SDK's code, desc, ...data}. It is also the SDK's advanced
 * message listener, and keeps every message it has seen so later calls find them by msgID.
 */
public class IMHelper extends V2TIMAdvancedMsgListener {
    /**
     * Created on the first getInstance and kept afterwards. All state below is shared by every
     * caller.
     */
    private static IMHelper instance;

    /**
     * Messages made here, keyed by the ids that generateMessageId gives. removeMessages drops
     * entries.
     */
    public Map<String, V2TIMMessage> createdMessages = new HashMap<>();
    /**
     * Every message seen, in order of first sight. It grows until removeMessages drops entries,
     * and message() searches it from the end.
     */
    public List<V2TIMMessage> messageList = new ArrayList<>();
    /**
     * Each event callback stays null until set. Until then, send skips the event.
     */
    public JSCallback sdkCallback;
    public SDKListener sdkListener;
    public JSCallback advancedMsgCallback;
    public JSCallback conversationCallback;
    public ConversationListener conversationListener;
    public JSCallback friendCallback;
    public FriendListener friendListener;
    public JSCallback groupCallback;
    public GroupListener groupListener;
    public JSCallback signalingCallback;
    public SignalingListener signalingListener;
    public JSCallback simpleMsgCallback;
    public SimpleMsgListener simpleMsgListener;

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized IMHelper getInstance() {
        if (instance == null) {
            instance = new IMHelper();
        }
        return instance;
    }

    /** A reply or event: {type, code: 0}. */
    public static JSONObject reply(String type) {
        // Every reply starts from this object; error() then overwrites code and adds desc.
        return json("type", type, "code", 0);
    }

    /** An error reply: {type, code, desc}. */
    public static JSONObject error(String type, int code, String desc) {
        // fill overwrites code 0 with the SDK's code. For example, error("login", 7, "x") gives
        // {type: "login", code: 7, desc: "x"}.
        return fill(reply(type), "code", code, "desc", desc);
    }

    public static void send(JSCallback callback, JSONObject json) {
        // A null callback drops the reply. invokeAndKeepAlive keeps the script callback usable for
        // further replies, which progress and events need.
        if (callback != null) {
            callback.invokeAndKeepAlive(json);
        }
    }

    /**
     * Each call makes a fresh reply object, so nothing is shared between requests.
     */
    public static V2TIMCallback done(String type, JSCallback callback) {
        return new DoneReply(type, callback);
    }

    /**
     * converter turns the SDK's value into what is stored under key.
     */
    public static <T> ValueReply<T> value(String type, String key, JSCallback callback, Function<T, Object> converter) {
        return new ValueReply<>(type, key, callback, converter);
    }

    /** An SDK callback that answers {type, code: 0} or the error; the plain callbacks of im.bridge.core extend it. */
    public static class DoneReply implements V2TIMCallback {
        private final String type;
        private final JSCallback callback;

        public DoneReply(String type, JSCallback callback) {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            // Success carries no data beyond type and code.
            send(callback, reply(type));
        }

        @Override
        public void onError(int code, String desc) {
            send(callback, error(type, code, desc));
        }
    }

    /**
     * An SDK value (or message send) callback that answers {type, code: 0, key: converted value} (merged in when
     * key is null), {type, progress} while a message uploads, or the error; the value callbacks of im.bridge.core extend it.
     */
    public static class ValueReply<T> implements V2TIMSendCallback<T> {
        private final String type;
        private final String key;
        private final JSCallback callback;
        private final Function<T, Object> converter;

        public ValueReply(String type, String key, JSCallback callback, Function<T, Object> converter) {
            this.type = type;
            this.key = key;
            this.callback = callback;
            this.converter = converter;
        }

        @Override
        public void onProgress(int progress) {
            // Progress replies reuse the type with code 0, so script tells them from the final
            // reply by the "progress" key.
            send(callback, fill(reply(type), "progress", progress));
        }

        @Override
        public void onSuccess(T t) {
            JSONObject json = reply(type);
            Object converted = converter.apply(t);
            // With no key, a Map result (a JSONObject counts) merges its fields in. Any other
            // value is dropped, leaving only {type, code: 0}.
            if (key == null && converted instanceof Map) {
                // The converters used with a null key return JSON objects with string keys, which
                // this cast relies on.
                json.putAll((Map<String, Object>) converted);
            } else if (key != null) {
                // With a key, the value is stored even when it is null.
                json.put(key, converted);
            }
            send(callback, json);
        }

        @Override
        public void onError(int code, String desc) {
            send(callback, error(type, code, desc));
        }
    }

    /**
     * Shared by all ids. Together with the synchronized method, it gives every call a distinct
     * number, even within one millisecond.
     */
    private static long lastCreateId;

    public synchronized String generateMessageId() {
        // For example, the third call at time T ms gives "created-T-3".
        return "created-" + System.currentTimeMillis() + "-" + ++lastCreateId;
    }

    /** Strings of a JSON array param, empty when absent. */
    public static List<String> strings(JSONObject params, String key) {
        // A missing params or a missing key gives an empty list, never null.
        JSONArray array = params != null ? params.getJSONArray(key) : null;
        return array != null ? array.toJavaList(String.class) : new ArrayList<>();
    }

    /** Keeps a message the helper has seen, so later calls find it by msgID. */
    public V2TIMMessage seen(V2TIMMessage message) {
        // contains compares with equals, so a message seen twice is kept only once.
        if (message != null && !messageList.contains(message)) {
            messageList.add(message);
        }
        return message;
    }

    /** The message named by "createMessageId" (made here) or "msgId" (seen), or null after an error reply. */
    public V2TIMMessage message(JSONObject params, String type, JSCallback callback) {
        // createMessageId is looked up first. When it is absent or unknown, msgId is tried next.
        String createMessageId = params.getString("createMessageId");
        String msgId = params.getString("msgId");
        V2TIMMessage found = createMessageId != null ? createdMessages.get(createMessageId) : null;
        // Searches from the last entry back and stops at the first match.
        for (int i = messageList.size() - 1; found == null && msgId != null && i >= 0; i--) {
            found = msgId.equals(messageList.get(i).getMsgID()) ? messageList.get(i) : null;
        }
        if (found == null) {
            // The error names createMessageId when given, otherwise msgId. Callers must return on
            // null without sending a second reply.
            send(callback, error(type, ERR_INVALID_PARAMETERS, "unknown message: " + (createMessageId != null ? createMessageId : msgId)));
        }
        return found;
    }

    /** The seen messages named by "msgIdList", or null after an error reply when one is unknown. */
    public List<V2TIMMessage> messages(JSONObject params, String type, JSCallback callback) {
        // Stops at the first unknown id. Its error has already gone out, and null is returned for
        // the whole list.
        List<V2TIMMessage> list = new ArrayList<>();
        for (String msgId : strings(params, "msgIdList")) {
            // Each id is looked up only as a msgId, so created messages are not found here.
            V2TIMMessage m = message(json("msgId", msgId), type, callback);
            if (m == null) {
                return null;
            }
            list.add(m);
        }
        return list;
    }

    /** The element that getter takes from the message named in params, or null after an error reply. */
    private <T> T elem(JSONObject params, String type, JSCallback callback, Function<V2TIMMessage, T> getter) {
        // Two failures give different errors: an unknown message (reported by message()) and a
        // known message that lacks the element.
        V2TIMMessage m = message(params, type, callback);
        T elem = m != null ? getter.apply(m) : null;
        // The second error is sent only when the message was found, so exactly one error goes out.
        if (m != null && elem == null) {
            send(callback, error(type, ERR_INVALID_PARAMETERS, "message " + m.getMsgID() + " has no such media or element"));
        }
        return elem;
    }

    /** Puts the key/value pairs kv into json and returns it. */
    public static JSONObject fill(JSONObject json, Object... kv) {
        // Reads pairs two at a time and ignores an odd last key. For example, fill(j, "a", 1, "b")
        // stores only "a".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Keys must be strings, or this cast throws.
            json.put((String) kv[i], kv[i + 1]);
        }
        return json;
    }

    /** A JSON object of the key/value pairs kv. */
    public static JSONObject json(Object... kv) {
        return fill(new JSONObject(), kv);
    }

    public JSONObject messageToJson(V2TIMMessage m) {
        // These values are stored as the SDK gives them, without toJson.
        JSONObject json = json("msgId", m.getMsgID(), "timestamp", m.getTimestamp(), "seq", m.getSeq(),
                "sender", m.getSender(), "nickName", m.getNickName(), "faceUrl", m.getFaceUrl(), "userId", m.getUserID(),
                "groupId", m.getGroupID(), "status", m.getStatus(), "priority", m.getPriority(), "isSelf", m.isSelf(),
                "isRead", m.isRead(), "isPeerRead", m.isPeerRead(), "needReadReceipt", m.isNeedReadReceipt(),
                "cloudCustomData", m.getCloudCustomData(), "localCustomData", m.getLocalCustomData(),
                "groupAtUserList", new JSONArray(new ArrayList<>(m.getGroupAtUserList())), "elemType", m.getElemType());
        // Top-level keys come from the first element. Elements chained after it go to
        // nextElemList.
        V2TIMElem elem = firstElem(m);
        JSONArray next = new JSONArray();
        for (V2TIMElem e = elem != null ? elem.getNextElem() : null; e != null; e = e.getNextElem()) {
            next.add(elemToJson(e));
        }
        json.putAll(elemToJson(elem));
        // nextElemList is left out when the message has a single element.
        return next.isEmpty() ? json : fill(json, "nextElemList", next);
    }

    /** A message's first element, whatever its kind. */
    public static V2TIMElem firstElem(V2TIMMessage m) {
        // Checked in this fixed order; the first non-null getter wins.
        for (V2TIMElem e : new V2TIMElem[]{m.getTextElem(), m.getCustomElem(), m.getImageElem(), m.getSoundElem(), m.getVideoElem(),
                m.getFileElem(), m.getLocationElem(), m.getFaceElem(), m.getMergerElem()}) {
            if (e != null) {
                return e;
            }
        }
        // Returns null when the message has none of these elements; elemToJson(null) then gives
        // {}.
        return null;
    }

    /** An element's fields, under the keys that the create calls take. */
    public JSONObject elemToJson(V2TIMElem e) {
        // A null element, or one of none of these kinds, gives an empty object.
        JSONObject json = new JSONObject();
        if (e instanceof V2TIMTextElem) {
            fill(json, "textMsg", ((V2TIMTextElem) e).getText());
        } else if (e instanceof V2TIMCustomElem) {
            V2TIMCustomElem c = (V2TIMCustomElem) e;
            // Byte fields become text through text(), and null stays null.
            fill(json, "customMsg", text(c.getData()), "desc", c.getDescription(), "extension", text(c.getExtension()));
        } else if (e instanceof V2TIMImageElem) {
            fill(json, "path", ((V2TIMImageElem) e).getPath(), "imageList", list(((V2TIMImageElem) e).getImageList(), i -> json(
                    "uuid", i.getUUID(), "imageType", i.getType(), "size", i.getSize(), "url", i.getUrl())));
        } else if (e instanceof V2TIMSoundElem) {
            V2TIMSoundElem s = (V2TIMSoundElem) e;
            fill(json, "path", s.getPath(), "uuid", s.getUUID(), "dataSize", s.getDataSize(), "duration", s.getDuration());
        } else if (e instanceof V2TIMVideoElem) {
            V2TIMVideoElem v = (V2TIMVideoElem) e;
            fill(json, "path", v.getVideoPath(), "videoType", v.getVideoType(), "uuid", v.getVideoUUID(), "videoSize", v.getVideoSize(),
                    "duration", v.getDuration(), "snapshotPath", v.getSnapshotPath(), "snapshotUuid", v.getSnapshotUUID(), "snapshotSize", v.getSnapshotSize());
        } else if (e instanceof V2TIMFileElem) {
            V2TIMFileElem f = (V2TIMFileElem) e;
            fill(json, "path", f.getPath(), "fileName", f.getFileName(), "uuid", f.getUUID(), "fileSize", f.getFileSize());
        } else if (e instanceof V2TIMLocationElem) {
            V2TIMLocationElem l = (V2TIMLocationElem) e;
            // "des" matches the key that sendLocationMessage reads.
            fill(json, "des", l.getDesc(), "longitude", l.getLongitude(), "latitude", l.getLatitude());
        } else if (e instanceof V2TIMFaceElem) {
            fill(json, "faceIndex", ((V2TIMFaceElem) e).getIndex(), "faceData", text(((V2TIMFaceElem) e).getData()));
        } else if (e instanceof V2TIMMergerElem) {
            V2TIMMergerElem merger = (V2TIMMergerElem) e;
            fill(json, "title", merger.getTitle(), "abstractList", merger.getAbstractList());
        }
        return json;
    }

    private static String text(byte[] bytes) {
        // Uses the platform's default charset, the same one the send calls use with getBytes().
        return bytes != null ? new String(bytes) : null;
    }

    /** Converts a message to JSON, keeping it as seen. */
    public JSONObject seenToJson(V2TIMMessage message) {
        // Every message sent to script through this method is also kept in messageList.
        return messageToJson(seen(message));
    }

    public JSONArray messagesToJson(List<V2TIMMessage> messages) {
        return list(messages, this::seenToJson);
    }

    public JSONObject conversationToJson(V2TIMConversation c) {
        // The last message is converted through seenToJson, so listing conversations also fills
        // messageList.
        V2TIMMessage last = c.getLastMessage();
        return json("conversationId", c.getConversationID(), "conversationType", c.getType(), "userId", c.getUserID(),
                "groupId", c.getGroupID(), "showName", c.getShowName(), "faceUrl", c.getFaceUrl(), "recvOpt", c.getRecvOpt(),
                "unreadCount", c.getUnreadCount(), "lastMessage", last != null ? seenToJson(last) : null,
                "draftText", c.getDraftText(), "draftTimestamp", c.getDraftTimestamp(), "isPinned", c.isPinned(),
                "markList", c.getMarkList(), "orderKey", c.getOrderKey());
    }

    public JSONArray conversationsToJson(List<V2TIMConversation> conversations) {
        return list(conversations, this::conversationToJson);
    }

    public JSONObject conversationResultToJson(V2TIMConversationResult r) {
        return json("nextSeq", r.getNextSeq(), "isFinished", r.isFinished(), "conversationList", conversationsToJson(r.getConversationList()));
    }

    public boolean initSDK(JSONObject message, Context context, JSCallback callback) {
        V2TIMSDKConfig config = new V2TIMSDKConfig();
        // Defaults to INFO when "logLevel" is absent.
        config.setLogLevel(num(message, "logLevel", V2TIMSDKConfig.V2TIM_LOG_INFO));
        // A missing sdkAppId reads as 0 through getIntValue.
        boolean started = V2TIMManager.getInstance().initSDK(context, message.getIntValue("sdkAppId"), config);
        // The reply goes out before returning, so script hears the outcome whatever the caller
        // does with the result.
        send(callback, started ? reply("initSDK") : error("initSDK", ERR_INVALID_PARAMETERS, "initSDK failed: check sdkAppId"));
        return started;
    }

    public void unInitSDK(JSCallback callback) {
        V2TIMManager.getInstance().unInitSDK();
        send(callback, reply("unInitSDK"));
    }

    public void login(JSONObject message, JSCallback callback) {
        // A missing userId or userSig is sent as an empty string.
        V2TIMManager.getInstance().login(str(message, "userId", ""), str(message, "userSig", ""), done("login", callback));
    }

    public JSONObject getLoginStatus() {
        // Read synchronously and returned, not sent to a callback.
        return fill(reply("getLoginStatus"), "status", V2TIMManager.getInstance().getLoginStatus());
    }

    public void screenOn(Context context, JSCallback callback) {
        TRTCModule.getInstance(context).turnScreenOn(context, callback);
    }

    /**
     * Uses the live TRTCModule when there is one, otherwise a new one.
     */
    public void screenOff(JSCallback callback) {
        (TRTCModule.instance != null ? TRTCModule.instance : new TRTCModule()).turnScreenOff(callback);
    }

    /** Sets the profile fields present in params. */
    private void setSelf(String type, JSONObject params, JSCallback callback) {
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        // Only keys that are present are set. A present key with a null value sets null text or 0.
        if (params.containsKey("nickName")) info.setNickname(params.getString("nickName"));
        if (params.containsKey("faceUrl")) info.setFaceUrl(params.getString("faceUrl"));
        if (params.containsKey("selfSignature")) info.setSelfSignature(params.getString("selfSignature"));
        if (params.containsKey("gender")) info.setGender(params.getIntValue("gender"));
        if (params.containsKey("birthday")) info.setBirthday(params.getLongValue("birthday"));
        if (params.containsKey("allowType")) info.setAllowType(params.getIntValue("allowType"));
        JSONObject custom = params.getJSONObject("customInfo");
        Map<String, byte[]> map = new HashMap<>();
        if (custom != null) {
            // Each value becomes text through String.valueOf and then bytes, so 5 becomes "5".
            custom.forEach((key, value) -> map.put(key, String.valueOf(value).getBytes()));
            info.setCustomInfo(map);
        }
        V2TIMManager.getInstance().setSelfInfo(info, done(type, callback));
    }

    public void setSelfInfo(JSONObject message, JSCallback callback) {
        setSelf("setSelfInfo", message, callback);
    }

    public void setSelfProfile(JSONObject message, JSCallback callback) {
        setSelf("setSelfProfile", message, callback);
    }

    public void getUsersInfo(JSONObject params, JSCallback callback) {
        V2TIMManager.getInstance().getUsersInfo(strings(params, "userIdList"), value("getUsersInfo", "userInfoList", callback, this::toJson));
    }

    /** A send callback: {type, progress} while uploading, then {type, message} or the error. */
    private ValueReply<V2TIMMessage> sent(String type, JSCallback callback) {
        // The reply key is "message", and the sent message is kept in messageList through
        // seenToJson.
        return value(type, "message", callback, this::seenToJson);
    }

    /** Sends m to the "userId" or "groupId" of params, with its "priority", "onlineUserOnly", "needReadReceipt" and "offlinePushInfo". */
    private void send(String type, V2TIMMessage m, JSONObject params, JSCallback callback) {
        // Offline push info is built only when "offlinePushInfo" is given; otherwise null goes to
        // the SDK.
        JSONObject push = params.getJSONObject("offlinePushInfo");
        V2TIMOfflinePushInfo pushInfo = push != null ? new V2TIMOfflinePushInfo() : null;
        if (push != null) {
            pushInfo.setTitle(str(push, "title", ""));
            pushInfo.setDesc(str(push, "desc", ""));
            // ext is sent as the bytes of its text, or "" when absent.
            pushInfo.setExt(str(push, "ext", "").getBytes());
        }
        // Changed only when the key is given; otherwise the message keeps its own setting.
        if (params.containsKey("needReadReceipt")) m.setNeedReadReceipt(params.getBooleanValue("needReadReceipt"));
        // A missing userId or groupId is sent as null, and onlineUserOnly defaults to false.
        messageManager().sendMessage(m, params.getString("userId"), params.getString("groupId"), priority(params),
                params.getBooleanValue("onlineUserOnly"), pushInfo, sent(type, callback));
    }

    private static int priority(JSONObject params) {
        // Uses the SDK's default when "priority" is absent.
        return num(params, "priority", V2TIMMessage.V2TIM_PRIORITY_DEFAULT);
    }

    public void sendMessage(JSONObject message, JSCallback callback) {
        // Only a message made or seen here can be sent. An unknown one gets an error and is not
        // sent.
        V2TIMMessage m = message(message, "sendMessage", callback);
        if (m != null) {
            send("sendMessage", m, message, callback);
        }
    }

    public void sendC2CTextMessage(JSONObject message, JSCallback callback) {
        V2TIMManager.getInstance().sendC2CTextMessage(str(message, "textMsg", ""), str(message, "userId", ""), sent("sendC2CTextMessage", callback));
    }

    public void sendC2CCustomMessage(JSONObject message, JSCallback callback) {
        // customMsg is sent as its bytes in the default charset.
        V2TIMManager.getInstance().sendC2CCustomMessage(str(message, "customMsg", "").getBytes(), str(message, "userId", ""),
                sent("sendC2CCustomMessage", callback));
    }

    public void sendGroupTextMessage(JSONObject message, JSCallback callback) {
        V2TIMManager.getInstance().sendGroupTextMessage(str(message, "textMsg", ""), str(message, "groupId", ""), priority(message),
                sent("sendGroupTextMessage", callback));
    }

    public void sendGroupCustomMessage(JSONObject message, JSCallback callback) {
        V2TIMManager.getInstance().sendGroupCustomMessage(str(message, "customMsg", "").getBytes(), str(message, "groupId", ""), priority(message),
                sent("sendGroupCustomMessage", callback));
    }

    public void sendImageMessage(JSONObject message, JSCallback callback) {
        // Media messages are created and sent in one call and are not kept in createdMessages.
        send("sendImageMessage", messageManager().createImageMessage(str(message, "path", "")), message, callback);
    }

    public void sendSoundMessage(JSONObject message, JSCallback callback) {
        // duration reads as 0 when absent.
        send("sendSoundMessage", messageManager().createSoundMessage(str(message, "path", ""), message.getIntValue("duration")), message, callback);
    }

    public void sendVideoMessage(JSONObject message, JSCallback callback) {
        send("sendVideoMessage", messageManager().createVideoMessage(str(message, "path", ""), str(message, "type", ""), message.getIntValue("duration"),
                str(message, "snapshotPath", "")), message, callback);
    }

    public void sendFileMessage(JSONObject message, JSCallback callback) {
        send("sendFileMessage", messageManager().createFileMessage(str(message, "path", ""), str(message, "fileName", "")), message, callback);
    }

    public void sendFaceMessage(JSONObject message, JSCallback callback) {
        send("sendFaceMessage", messageManager().createFaceMessage(message.getIntValue("faceIndex"), str(message, "faceData", "").getBytes()), message, callback);
    }

    public void sendLocationMessage(JSONObject message, JSCallback callback) {
        send("sendLocationMessage", messageManager().createLocationMessage(str(message, "des", ""), message.getDoubleValue("longitude"),
                message.getDoubleValue("latitude")), message, callback);
    }

    /** "userIdList" names whom the text mentions; "all" mentions everyone. */
    public void sendTextAtMessage(JSONObject message, JSCallback callback) {
        List<String> atUserList = strings(message, "userIdList");
        // replaceAll edits the list from strings() in place before it reaches the SDK.
        atUserList.replaceAll(userId -> "all".equals(userId) ? "__kImSDK_MesssageAtALL__" : userId);
        send("sendTextAtMessage", messageManager().createTextAtMessage(str(message, "textMsg", ""), atUserList), message, callback);
    }

    /**
     * Downloads the media that getter finds in the message named in params to "path": {type,
     * currentSize, totalSize} to progressCallback, then {type, path} to callback, or the error to errorCallback.
     */
    private void download(String type, JSONObject params, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback,
                          Function<V2TIMMessage, BiConsumer<String, V2TIMDownloadCallback>> getter) {
        // Lookup errors go to errorCallback, not to callback.
        BiConsumer<String, V2TIMDownloadCallback> media = elem(params, type, errorCallback, getter);
        // Defaults to "" when "path" is absent. The same path is echoed in the success reply.
        String path = str(params, "path", "");
        if (media != null) {
            media.accept(path, new V2TIMDownloadCallback() {
                @Override
                public void onProgress(V2TIMElem.V2ProgressInfo info) {
                    // Progress goes to its own callback, with code 0 and the current and total
                    // sizes.
                    send(progressCallback, fill(reply(type), "currentSize", info.getCurrentSize(), "totalSize", info.getTotalSize()));
                }

                @Override
                public void onSuccess() {
                    // Success goes through emit to callback, with the path as given.
                    emit(callback, type, "path", path);
                }

                @Override
                public void onError(int code, String desc) {
                    send(errorCallback, error(type, code, desc));
                }
            });
        }
    }

    /** Replies {type, url} for the media that getter finds in the message named in params. */
    private void url(String type, JSONObject params, JSCallback callback, Function<V2TIMMessage, BiConsumer<String, V2TIMValueCallback<String>>> getter) {
        BiConsumer<String, V2TIMValueCallback<String>> media = elem(params, type, callback, getter);
        if (media != null) {
            // The path argument is null; the URL getters ignore it.
            media.accept(null, value(type, "url", callback, url -> url));
        }
    }

    /** "imageType": 0 original (default), 1 thumb, 2 large; null before the image is sent. */
    private static V2TIMImageElem.V2TIMImage image(V2TIMMessage m, JSONObject params) {
        int imageType = params.getIntValue("imageType");
        // With no image element the loop is empty and null is returned.
        for (V2TIMImageElem.V2TIMImage image : m.getImageElem() != null ? m.getImageElem().getImageList() : new ArrayList<V2TIMImageElem.V2TIMImage>()) {
            if (image.getType() == imageType) {
                return image;
            }
        }
        return null;
    }

    /** "snapshot": true gives the video's snapshot instead of the video. */
    private static boolean snapshot(JSONObject params) {
        return params.getBooleanValue("snapshot");
    }

    public void downloadImage(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        // Null when no image of the requested type exists yet; elem() turns that into an error.
        download("downloadImage", message, errorCallback, progressCallback, callback, m -> image(m, message) != null ? image(m, message)::downloadImage : null);
    }

    public void downloadSound(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        download("downloadSound", message, errorCallback, progressCallback, callback, m -> m.getSoundElem() != null ? m.getSoundElem()::downloadSound : null);
    }

    public void downloadVideo(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        // "snapshot" switches to the snapshot download, which is then written to the path.
        download("downloadVideo", message, errorCallback, progressCallback, callback, m -> m.getVideoElem() == null ? null
                : snapshot(message) ? m.getVideoElem()::downloadSnapshot : m.getVideoElem()::downloadVideo);
    }

    public void downloadFile(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        download("downloadFile", message, errorCallback, progressCallback, callback, m -> m.getFileElem() != null ? m.getFileElem()::downloadFile : null);
    }

    public void downloadMergerMessage(JSONObject message, JSCallback callback) {
        V2TIMMergerElem elem = elem(message, "downloadMergerMessage", callback, V2TIMMessage::getMergerElem);
        if (elem != null) {
            // The merged messages are replied as JSON and kept in messageList.
            elem.downloadMergerMessage(value("downloadMergerMessage", "messageList", callback, this::messagesToJson));
        }
    }

    public void getImageUrl(JSONObject message, JSCallback callback) {
        // The URL is read from the image entry and answered at once, without an SDK round trip.
        url("getImageUrl", message, callback, m -> image(m, message) != null ? (path, reply) -> reply.onSuccess(image(m, message).getUrl()) : null);
    }

    public void getSoundUrl(JSONObject message, JSCallback callback) {
        url("getSoundUrl", message, callback, m -> m.getSoundElem() != null ? (path, reply) -> m.getSoundElem().getUrl(reply) : null);
    }

    public void getVideoUrl(JSONObject message, JSCallback callback) {
        url("getVideoUrl", message, callback, m -> m.getVideoElem() == null ? null
                : snapshot(message) ? (path, reply) -> m.getVideoElem().getSnapshotUrl(reply) : (path, reply) -> m.getVideoElem().getVideoUrl(reply));
    }

    public void getFileUrl(JSONObject message, JSCallback callback) {
        url("getFileUrl", message, callback, m -> m.getFileElem() != null ? (path, reply) -> m.getFileElem().getUrl(reply) : null);
    }

    public void findMessages(JSONObject params, JSCallback callback) {
        // Found messages are converted through seenToJson and so kept in messageList.
        messageManager().findMessages(strings(params, "msgIdList"), value("findMessages", "messageList", callback, this::messagesToJson));
    }

    /** Reply: {totalCount, messageSearchResultItems: [{conversationId, messageCount, messageList}]}. */
    public void searchLocalMessages(JSONObject params, JSCallback callback) {
        V2TIMMessageSearchParam param = new V2TIMMessageSearchParam();
        param.setConversationID(params.getString("conversationId"));
        param.setKeywordList(strings(params, "keywordList"));
        param.setKeywordListMatchType(params.getIntValue("keywordListMatchType"));
        param.setSenderUserIDList(strings(params, "senderUserIdList"));
        // A missing list gives an empty one, which is passed to the SDK as is.
        JSONArray types = params.containsKey("messageTypeList") ? params.getJSONArray("messageTypeList") : new JSONArray();
        param.setMessageTypeList(types.toJavaList(Integer.class));
        // 100 per page when "pageSize" is absent; pageIndex reads as 0 when absent.
        param.setPageSize(num(params, "pageSize", 100));
        param.setPageIndex(params.getIntValue("pageIndex"));
        // The key is null, so totalCount and messageSearchResultItems merge into the reply.
        messageManager().searchLocalMessages(param, value("searchLocalMessages", null, callback,
                r -> json("totalCount", r.getTotalCount(), "messageSearchResultItems", list(r.getMessageSearchResultItems(),
                        i -> json("conversationId", i.getConversationID(), "messageCount", i.getMessageCount(), "messageList", messagesToJson(i.getMessageList()))))));
    }

    /** "opt": 0 receive, 1 do not receive, 2 receive without notice. */
    public void setC2CReceiveMessageOpt(JSONObject params, JSCallback callback) {
        // A missing opt reads as 0.
        messageManager().setC2CReceiveMessageOpt(strings(params, "userIdList"), params.getIntValue("opt"), done("setC2CReceiveMessageOpt", callback));
    }

    public void getC2CReceiveMessageOpt(JSONObject params, JSCallback callback) {
        messageManager().getC2CReceiveMessageOpt(strings(params, "userIdList"), value("getC2CReceiveMessageOpt", "optList", callback,
                opts -> list(opts, o -> json("userId", o.getUserID(), "opt", o.getC2CReceiveMessageOpt()))));
    }

    public void setGroupReceiveMessageOpt(JSONObject params, JSCallback callback) {
        messageManager().setGroupReceiveMessageOpt(str(params, "groupId", ""), params.getIntValue("opt"), done("setGroupReceiveMessageOpt", callback));
    }

    public void markC2CMessageAsRead(JSONObject params, JSCallback callback) {
        messageManager().markC2CMessageAsRead(str(params, "userId", ""), done("markC2CMessageAsRead", callback));
    }

    public void markGroupMessageAsRead(JSONObject params, JSCallback callback) {
        messageManager().markGroupMessageAsRead(str(params, "groupId", ""), done("markGroupMessageAsRead", callback));
    }

    public void revokeMessage(JSONObject params, JSCallback callback) {
        // Only a message known here can be revoked.
        V2TIMMessage m = message(params, "revokeMessage", callback);
        if (m != null) {
            messageManager().revokeMessage(m, done("revokeMessage", callback));
        }
    }

    /** Changes the text ("textMsg"), custom data ("customMsg", "desc", "extension") and custom data fields given. */
    public void modifyMessage(JSONObject params, JSCallback callback) {
        V2TIMMessage m = message(params, "modifyMessage", callback);
        if (m == null) {
            return;
        }
        // Each field changes only when its key is given and the message has the matching element.
        // All else is left alone.
        if (params.containsKey("textMsg") && m.getTextElem() != null) m.getTextElem().setText(params.getString("textMsg"));
        // Uses the default charset, as the send calls do.
        if (params.containsKey("customMsg") && m.getCustomElem() != null) m.getCustomElem().setData(params.getString("customMsg").getBytes());
        if (params.containsKey("desc") && m.getCustomElem() != null) m.getCustomElem().setDescription(params.getString("desc"));
        if (params.containsKey("extension") && m.getCustomElem() != null) m.getCustomElem().setExtension(params.getString("extension").getBytes());
        if (params.containsKey("cloudCustomData")) m.setCloudCustomData(params.getString("cloudCustomData"));
        if (params.containsKey("localCustomData")) m.setLocalCustomData(params.getString("localCustomData"));
        // The reply carries "message" on success and failure alike, null when the SDK gives none.
        // messageToJson does not add it to messageList.
        messageManager().modifyMessage(m, (code, desc, modified) -> send(callback, fill(code == 0 ? reply("modifyMessage") : error("modifyMessage", code, desc),
                "message", modified != null ? messageToJson(modified) : null)));

    }

    public void deleteMessageFromLocalStorage(JSONObject params, JSCallback callback) {
        V2TIMMessage m = message(params, "deleteMessageFromLocalStorage", callback);
        if (m != null) {
            messageManager().deleteMessageFromLocalStorage(m, done("deleteMessageFromLocalStorage", callback));
        }
    }

    public void deleteMessages(JSONObject params, JSCallback callback) {
        // Null means an error was already sent for an unknown id.
        List<V2TIMMessage> list = messages(params, "deleteMessages", callback);
        if (list != null) {
            messageManager().deleteMessages(list, done("deleteMessages", callback));
        }
    }

    /** Forgets the messages of "msgIdList" and "createMessageIdList" here (the SDK keeps them). */
    public void removeMessages(JSONObject params, JSCallback callback) {
        // Counts both stores before and after, so the reply holds the number removed. Three known
        // ids plus one created id give count 4.
        int before = messageList.size() + createdMessages.size();
        List<String> msgIds = strings(params, "msgIdList");
        // Every entry with a listed msgID is removed.
        messageList.removeIf(m -> msgIds.contains(m.getMsgID()));
        // Unknown created ids are ignored.
        createdMessages.keySet().removeAll(strings(params, "createMessageIdList"));
        emit(callback, "removeMessages", "count", before - messageList.size() - createdMessages.size());
    }

    public void clearC2CHistoryMessage(JSONObject params, JSCallback callback) {
        messageManager().clearC2CHistoryMessage(str(params, "userId", ""), done("clearC2CHistoryMessage", callback));
    }

    public void clearGroupHistoryMessage(JSONObject params, JSCallback callback) {
        messageManager().clearGroupHistoryMessage(str(params, "groupId", ""), done("clearGroupHistoryMessage", callback));
    }

    /** Inserts a created message ("createMessageId") into the conversation with "userId" as from "sender". */
    public String insertC2CMessageToLocalStorage(JSONObject params, JSCallback callback) {
        V2TIMMessage m = message(params, "insertC2CMessageToLocalStorage", callback);
        // Returns the SDK's id for the inserted message; the reply arrives later through the
        // callback.
        return m == null ? null : messageManager().insertC2CMessageToLocalStorage(m, str(params, "userId", ""), str(params, "sender", ""),
                value("insertC2CMessageToLocalStorage", "message", callback, this::seenToJson));
    }

    public String insertGroupMessageToLocalStorage(JSONObject params, JSCallback callback) {
        V2TIMMessage m = message(params, "insertGroupMessageToLocalStorage", callback);
        return m == null ? null : messageManager().insertGroupMessageToLocalStorage(m, str(params, "groupId", ""), str(params, "sender", ""),
                value("insertGroupMessageToLocalStorage", "message", callback, this::seenToJson));
    }

    /** Appends a text ("textMsg") or custom ("customMsg", "desc", "extension") element to a created message. */
    public void appendElem(JSONObject params, JSCallback callback) {
        // An unknown message ends here, with its error already sent.
        V2TIMMessage m = message(params, "appendElem", callback);
        String textMsg = params.getString("textMsg");
        if (m == null) {
            return;
        }
        V2TIMElem elem;
        // A non-null "textMsg", even "", makes a text element. Otherwise a custom element is made
        // with "" defaults.
        if (textMsg != null) {
            V2TIMTextElem text = new V2TIMTextElem();
            text.setText(textMsg);
            elem = text;
        } else {
            V2TIMCustomElem custom = new V2TIMCustomElem();
            custom.setData(str(params, "customMsg", "").getBytes());
            custom.setDescription(str(params, "desc", ""));
            custom.setExtension(str(params, "extension", "").getBytes());
            elem = custom;
        }
        V2TIMElem first = firstElem(m);
        if (first != null) {
            // Appended after the first element, so the new element shows up in nextElemList.
            first.appendElem(elem);
            emit(callback, "appendElem", "message", messageToJson(m));
        } else {
            send(callback, error("appendElem", ERR_INVALID_PARAMETERS, "the message has no element"));
        }
    }

    /** Newest first: "count" messages before "lastMsgId" (or the newest). */
    private void history(String type, JSONObject params, JSCallback callback) {
        // userId wins over groupId; with neither, "" is used.
        String id = str(params, "userId", str(params, "groupId", ""));
        // 20 when absent.
        int count = num(params, "count", 20);
        String lastMsgId = params.getString("lastMsgId");
        // An unknown lastMsgId sends its error here, and the request stops below.
        V2TIMMessage lastMsg = lastMsgId != null ? message(json("msgId", lastMsgId), type, callback) : null;
        // Each returned message is kept in messageList, so it can serve as lastMsgId for the next
        // page.
        V2TIMValueCallback<List<V2TIMMessage>> result = value(type, "messageList", callback, this::messagesToJson);
        if (lastMsgId != null && lastMsg == null) {
            return;
        }
        // The type's prefix picks the C2C query or the group query.
        if (type.startsWith("getC2C")) {
            messageManager().getC2CHistoryMessageList(id, count, lastMsg, result);
        } else {
            messageManager().getGroupHistoryMessageList(id, count, lastMsg, result);
        }
    }

    public void getC2CHistoryMessageList(JSONObject params, JSCallback callback) {
        history("getC2CHistoryMessageList", params, callback);
    }

    public void getGroupHistoryMessageList(JSONObject params, JSCallback callback) {
        history("getGroupHistoryMessageList", params, callback);
    }

    /** Reply: {nextSeq, isFinished, conversationList}. */
    public void getConversationList(JSONObject params, JSCallback callback) {
        // nextSeq reads as 0 when absent; the count defaults to 100 per page.
        V2TIMManager.getConversationManager().getConversationList(params.getLongValue("nextSeq"), num(params, "count", 100),
                value("getConversationList", null, callback, this::conversationResultToJson));
    }

    public void getConversation(JSONObject params, JSCallback callback) {
        V2TIMManager.getConversationManager().getConversation(str(params, "conversationId", ""),
                value("getConversation", "conversation", callback, this::conversationToJson));
    }

    public void deleteConversation(JSONObject params, JSCallback callback) {
        V2TIMManager.getConversationManager().deleteConversation(str(params, "conversationId", ""), done("deleteConversation", callback));
    }

    public void pinConversation(JSONObject params, JSCallback callback) {
        // Pins unless "isPinned" is given as false.
        boolean isPinned = params.containsKey("isPinned") ? params.getBooleanValue("isPinned") : true;
        V2TIMManager.getConversationManager().pinConversation(str(params, "conversationId", ""), isPinned, done("pinConversation", callback));
    }

    public void setConversationDraft(JSONObject params, JSCallback callback) {
        // draftText is sent as null when absent.
        V2TIMManager.getConversationManager().setConversationDraft(str(params, "conversationId", ""), params.getString("draftText"),
                done("setConversationDraft", callback));
    }

    public void setOfflinePushConfig(JSONObject params, JSCallback callback) {
        // businessId 0 and token "" when absent.
        V2TIMManager.getOfflinePushManager().setOfflinePushConfig(new V2TIMOfflinePushConfig(params.getLongValue("businessId"), str(params, "token", "")),
                done("setOfflinePushConfig", callback));
    }

    @Override
    public void onRecvNewMessage(V2TIMMessage msg) {
        // Every new message is kept in messageList so later calls can find it by msgID.
        emit(advancedMsgCallback, "onRecvNewMessage", "message", seenToJson(msg));
    }

    @Override
    public void onRecvC2CReadReceipt(List<V2TIMMessageReceipt> receiptList) {
        // Receipts pass through toJson inside emit.
        emit(advancedMsgCallback, "onRecvC2CReadReceipt", "receiptList", receiptList);
    }

    @Override
    public void onRecvMessageReadReceipts(List<V2TIMMessageReceipt> receiptList) {
        emit(advancedMsgCallback, "onRecvMessageReadReceipts", "receiptList", receiptList);
    }

    @Override
    public void onRecvMessageRevoked(String msgID) {
        emit(advancedMsgCallback, "onRecvMessageRevoked", "msgId", msgID);
    }

    @Override
    public void onRecvMessageModified(V2TIMMessage msg) {
        // Kept through seen(), which skips a message already in the list.
        emit(advancedMsgCallback, "onRecvMessageModified", "message", seenToJson(msg));
    }


    /** Sends {type, code: 0, k1: v1 through toJson, ...} to callback, when there is one. */
    public void emit(JSCallback callback, String type, Object... kv) {
        // Unlike fill, each value goes through toJson first.
        JSONObject json = reply(type);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // An odd last key is dropped.
            json.put((String) kv[i], toJson(kv[i + 1]));
        }
        send(callback, json);
    }

    public static <T> JSONArray list(Collection<T> items, Function<T, Object> converter) {
        JSONArray array = new JSONArray();
        // A null collection gives an empty array.
        for (T item : items != null ? items : new ArrayList<T>()) {
            array.add(converter.apply(item));
        }
        return array;
    }

    /**
     * Converts an SDK object through its getters (getUserID gives "userId", isX gives "x"), and lists,
     * maps and byte arrays (as text) in it; other values stay as they are.
     */
    public Object toJson(Object o) {
        // Collections and maps are walked, so SDK objects nested in them are converted too.
        if (o instanceof Collection) {
            return list((Collection<?>) o, this::toJson);
        } else if (o instanceof Map) {
            JSONObject json = new JSONObject();
            ((Map<?, ?>) o).forEach((k, v) -> json.put(String.valueOf(k), toJson(v)));
            return json;
        } else if (o instanceof byte[]) {
            return new String((byte[]) o);
        } else if (o == null || !o.getClass().getName().startsWith("com.tencent.imsdk")) {
            // Null and values not from the IM SDK, such as strings, numbers and booleans, are
            // returned unchanged.
            return o;
        }
        JSONObject json = new JSONObject();
        // getMethods lists the public methods, inherited ones included. Those that Object declares
        // are skipped below.
        for (Method m : o.getClass().getMethods()) {
            String name = m.getName();
            // "get" strips 3 letters and "is" strips 2. Other names are skipped.
            int skip = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            // Only no-argument instance getters are called.
            if (skip > 0 && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())) {
                try {
                    // For example, getUserID gives "userId" and isSelf gives "self". Every "ID"
                    // after the first letter becomes "Id".
                    json.put(Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1).replace("ID", "Id"), toJson(m.invoke(o)));
                } catch (ReflectiveOperationException e) {
                    // A failing getter leaves its text under "error"; a later failure overwrites
                    // it.
                    json.put("error", e.toString());
                }
            }
        }
        return json;
    }

    private static String str(JSONObject params, String key, String def) {
        // The default applies only when the key is missing. A key present with null gives null.
        return params != null && params.containsKey(key) ? params.getString(key) : def;
    }

    private static int num(JSONObject params, String key, int def) {
        // A missing key gives def; a present key with null reads as 0.
        return params != null && params.containsKey(key) ? params.getIntValue(key) : def;
    }


    /** Replies {type, code: 0, key: the value through toJson}, or its fields when key is null. */
    private <T> V2TIMValueCallback<T> json(String type, String key, JSCallback callback) {
        // Fixed-arity overloads are chosen before varargs, so a call with three arguments ending
        // in a JSCallback lands here and not in json(Object...).
        return value(type, key, callback, this::toJson);
    }

    private static V2TIMMessageManager messageManager() {
        return V2TIMManager.getMessageManager();
    }

    private static V2TIMGroupManager groups() {
        return V2TIMManager.getGroupManager();
    }

    private static V2TIMFriendshipManager friends() {
        return V2TIMManager.getFriendshipManager();
    }

    /** groupType: Work (default; joined by invitation), Public (joined with approval), Meeting or AVChatRoom. */
    public void createGroup(JSONObject params, JSCallback callback) {
        // A missing groupId is sent as null; groupName defaults to "".
        V2TIMManager.getInstance().createGroup(str(params, "groupType", "Work"), str(params, "groupId", null), str(params, "groupName", ""),
                json("createGroup", "groupId", callback));
    }

    /** memberList: user ids, or {userId, role (200 member, 300 admin)} objects. */
    public void createGroupWithMemberList(JSONObject params, JSCallback callback) {
        List<V2TIMCreateGroupMemberInfo> members = new ArrayList<>();
        // A missing memberList gives no members.
        for (Object item : params.containsKey("memberList") ? params.getJSONArray("memberList") : new JSONArray()) {
            V2TIMCreateGroupMemberInfo m = new V2TIMCreateGroupMemberInfo();
            // A plain item is read as a user id through String.valueOf, so 42 becomes "42".
            m.setUserID(item instanceof JSONObject ? ((JSONObject) item).getString("userId") : String.valueOf(item));
            // Role 200 when the object has none or the item is a plain id.
            m.setRole(item instanceof JSONObject ? num((JSONObject) item, "role", 200) : 200);
            members.add(m);
        }
        V2TIMGroupInfo info = groupInfo(params);
        info.setGroupType(str(params, "groupType", "Work"));
        groups().createGroup(info, members, json("createGroupWithMemberList", "groupId", callback));
    }

    private static V2TIMGroupInfo groupInfo(JSONObject params) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        // Absent fields are sent as null, and addOpt as -1.
        info.setGroupID(str(params, "groupId", null));
        info.setGroupName(str(params, "groupName", null));
        info.setNotification(str(params, "notification", null));
        info.setIntroduction(str(params, "introduction", null));
        info.setFaceUrl(str(params, "faceUrl", null));
        info.setGroupAddOpt(num(params, "addOpt", -1));
        return info;
    }

    /** Changes the fields given (groupName, notification, introduction, faceUrl, addOpt: 0 forbid, 1 approval, 2 any). */
    public void setGroupInfo(JSONObject params, JSCallback callback) {
        groups().setGroupInfo(groupInfo(params), done("setGroupInfo", callback));
    }

    public void joinGroup(JSONObject params, JSCallback callback) {
        V2TIMManager.getInstance().joinGroup(str(params, "groupId", ""), str(params, "message", ""), done("joinGroup", callback));
    }

    public void quitGroup(JSONObject params, JSCallback callback) {
        V2TIMManager.getInstance().quitGroup(str(params, "groupId", ""), done("quitGroup", callback));
    }

    public void dismissGroup(JSONObject params, JSCallback callback) {
        V2TIMManager.getInstance().dismissGroup(str(params, "groupId", ""), done("dismissGroup", callback));
    }

    public void deleteGroup(JSONObject params, JSCallback callback) {
        // Same SDK call as dismissGroup; only the reply type differs.
        V2TIMManager.getInstance().dismissGroup(str(params, "groupId", ""), done("deleteGroup", callback));
    }

    public void getGroupsInfo(JSONObject params, JSCallback callback) {
        groups().getGroupsInfo(strings(params, "groupIdList"), json("getGroupsInfo", "groupInfoResultList", callback));
    }

    public void searchGroups(JSONObject params, JSCallback callback) {
        V2TIMGroupSearchParam param = new V2TIMGroupSearchParam();
        param.setKeywordList(strings(params, "keywordList"));
        groups().searchGroups(param, json("searchGroups", "groupInfoList", callback));
    }

    public void transferGroupOwner(JSONObject params, JSCallback callback) {
        groups().transferGroupOwner(str(params, "groupId", ""), str(params, "userId", ""), done("transferGroupOwner", callback));
    }

    /** filter: 0 all, 1 owner, 2 admins, 4 others; answers {nextSeq, memberInfoList}. */
    public void getGroupMemberList(JSONObject params, JSCallback callback) {
        // filter and nextSeq read as 0 when absent. The null key merges the result's fields into
        // the reply.
        groups().getGroupMemberList(str(params, "groupId", ""), num(params, "filter", 0), params.getLongValue("nextSeq"),
                json("getGroupMemberList", null, callback));
    }

    public void getGroupMembersInfo(JSONObject params, JSCallback callback) {
        groups().getGroupMembersInfo(str(params, "groupId", ""), strings(params, "userIdList"), json("getGroupMembersInfo", "memberInfoList", callback));
    }

    public void setGroupMemberInfo(JSONObject params, JSCallback callback) {
        V2TIMGroupMemberFullInfo info = new V2TIMGroupMemberFullInfo();
        info.setUserID(str(params, "userId", ""));
        // nameCard is sent as null when absent.
        info.setNameCard(str(params, "nameCard", null));
        groups().setGroupMemberInfo(str(params, "groupId", ""), info, done("setGroupMemberInfo", callback));
    }

    /** role: 200 member, 300 admin. */
    public void setGroupMemberRole(JSONObject params, JSCallback callback) {
        groups().setGroupMemberRole(str(params, "groupId", ""), str(params, "userId", ""), num(params, "role", 200), done("setGroupMemberRole", callback));
    }

    /** seconds 0 lifts the mute. */
    public void setGroupMemberMuteTime(JSONObject params, JSCallback callback) {
        groups().muteGroupMember(str(params, "groupId", ""), str(params, "userId", ""), num(params, "seconds", 0), done("setGroupMemberMuteTime", callback));
    }

    public void muteGroupMember(JSONObject params, JSCallback callback) {
        // Same SDK call as setGroupMemberMuteTime; only the reply type differs.
        groups().muteGroupMember(str(params, "groupId", ""), str(params, "userId", ""), num(params, "seconds", 0), done("muteGroupMember", callback));
    }

    /** Answers resultList: {memberId, result: 1 done, 0 failed, 2 not a member}. */
    public void kickGroupMember(JSONObject params, JSCallback callback) {
        // reason defaults to "" when absent.
        groups().kickGroupMember(str(params, "groupId", ""), strings(params, "userIdList"), str(params, "reason", ""), json("kickGroupMember", "resultList", callback));
    }

    /** Answers resultList: {memberId, result: 1 done, 0 failed, 2 already a member}. */
    public void inviteUserToGroup(JSONObject params, JSCallback callback) {
        groups().inviteUserToGroup(str(params, "groupId", ""), strings(params, "userIdList"), json("inviteUserToGroup", "resultList", callback));
    }

    /** Answers groupMemberMap: group id to the matching members. */
    public void searchGroupMembers(JSONObject params, JSCallback callback) {
        V2TIMGroupMemberSearchParam param = new V2TIMGroupMemberSearchParam();
        param.setKeywordList(strings(params, "keywordList"));
        param.setGroupIDList(strings(params, "groupIdList"));
        groups().searchGroupMembers(param, json("searchGroupMembers", "groupMemberMap", callback));
    }

    public void getGroupOnlineMemberCount(JSONObject params, JSCallback callback) {
        groups().getGroupOnlineMemberCount(str(params, "groupId", ""), json("getGroupOnlineMemberCount", "count", callback));
    }

    private static HashMap<String, String> attributes(JSONObject params) {
        // Values become text through String.valueOf. A missing "attributes" gives an empty map.
        HashMap<String, String> map = new HashMap<>();
        (params.containsKey("attributes") ? params.getJSONObject("attributes") : new JSONObject()).forEach((k, v) -> map.put(k, String.valueOf(v)));
        return map;
    }

    public void initGroupAttributes(JSONObject params, JSCallback callback) {
        groups().initGroupAttributes(str(params, "groupId", ""), attributes(params), done("initGroupAttributes", callback));
    }

    public void setGroupAttributes(JSONObject params, JSCallback callback) {
        groups().setGroupAttributes(str(params, "groupId", ""), attributes(params), done("setGroupAttributes", callback));
    }

    /** No keys: every attribute. */
    public void getGroupAttributes(JSONObject params, JSCallback callback) {
        groups().getGroupAttributes(str(params, "groupId", ""), strings(params, "keys"), json("getGroupAttributes", "attributes", callback));
    }

    /** No keys: every attribute. */
    public void deleteGroupAttributes(JSONObject params, JSCallback callback) {
        groups().deleteGroupAttributes(str(params, "groupId", ""), strings(params, "keys"), done("deleteGroupAttributes", callback));
    }

    public void acceptGroupApplication(JSONObject params, JSCallback callback) {
        handleGroupApplication(params, "acceptGroupApplication", callback);
    }

    public void refuseGroupApplication(JSONObject params, JSCallback callback) {
        handleGroupApplication(params, "refuseGroupApplication", callback);
    }

    /** Finds the pending application of userId to groupId in the list the SDK gives, then answers it. */
    private void handleGroupApplication(JSONObject params, String type, JSCallback callback) {
        // All three default to "".
        String groupId = str(params, "groupId", ""), userId = str(params, "userId", ""), reason = str(params, "reason", "");
        // One reply object serves both the lookup's error and the final answer.
        V2TIMCallback reply = done(type, callback);
        groups().getGroupApplicationList(new V2TIMValueCallback<V2TIMGroupApplicationResult>() {
            @Override
            public void onSuccess(V2TIMGroupApplicationResult result) {
                // The first unhandled application matching both ids is used; handled ones are
                // passed over.
                for (V2TIMGroupApplication a : result.getGroupApplicationList()) {
                    if (a.getGroupID().equals(groupId) && a.getFromUser().equals(userId)
                            && a.getHandleStatus() == V2TIMGroupApplication.V2TIM_GROUP_APPLICATION_HANDLE_STATUS_UNHANDLED) {
                        // The type's prefix picks accept or refuse.
                        if (type.startsWith("accept")) {
                            groups().acceptGroupApplication(a, reason, reply);
                        } else {
                            groups().refuseGroupApplication(a, reason, reply);
                        }
                        // Stops after the first match, so one request answers one application.
                        return;
                    }
                }
                // When nothing matches, this error is sent rather than a silent success.
                reply.onError(ERR_INVALID_PARAMETERS, "no pending application of " + userId + " to " + groupId);
            }

            @Override
            public void onError(int code, String desc) {
                // A failed list fetch is reported under this call's type.
                reply.onError(code, desc);
            }
        });
    }

    public void getFriendsInfo(JSONObject params, JSCallback callback) {
        friends().getFriendsInfo(strings(params, "userIdList"), json("getFriendsInfo", "friendInfoResultList", callback));
    }

    /** Answers result: {userId, resultCode: 0 friends, 30539 waiting for their confirmation, or why not}. */
    public void addFriend(JSONObject params, JSCallback callback) {
        V2TIMFriendAddApplication application = new V2TIMFriendAddApplication(str(params, "userId", ""));
        // remark and addWording are sent as null when absent.
        application.setFriendRemark(str(params, "remark", null));
        application.setAddWording(str(params, "addWording", null));
        friends().addFriend(application, json("addFriend", "result", callback));
    }

    /** deleteType 1 removes them from my list only, 2 (default) both ways. */
    public void deleteFromFriendList(JSONObject params, JSCallback callback) {
        friends().deleteFromFriendList(strings(params, "userIdList"), num(params, "deleteType", 2), json("deleteFromFriendList", "resultList", callback));
    }

    public void setFriendInfo(JSONObject params, JSCallback callback) {
        V2TIMFriendInfo info = new V2TIMFriendInfo();
        info.setUserID(str(params, "userId", ""));
        // remark is sent as null when absent.
        info.setFriendRemark(str(params, "remark", null));
        friends().setFriendInfo(info, done("setFriendInfo", callback));
    }

    public void searchFriends(JSONObject params, JSCallback callback) {
        V2TIMFriendSearchParam param = new V2TIMFriendSearchParam();
        param.setKeywordList(strings(params, "keywordList"));
        friends().searchFriends(param, json("searchFriends", "friendInfoResultList", callback));
    }

    /** checkType 1: whether they are in my list (resultType 0/1); 2 (default): 0 none, 1 mine, 2 theirs, 3 both. */
    public void checkFriend(JSONObject params, JSCallback callback) {
        friends().checkFriend(strings(params, "userIdList"), num(params, "checkType", 2), json("checkFriend", "checkResultList", callback));
    }

    /** responseType 1 (default) adds them back, 0 only lets them add me. */
    public void acceptFriendApplication(JSONObject params, JSCallback callback) {
        withFriendApplication(params, "acceptFriendApplication", callback, (a, reply) -> friends().acceptFriendApplication(a, num(params, "responseType", 1), reply));
    }

    public void refuseFriendApplication(JSONObject params, JSCallback callback) {
        withFriendApplication(params, "refuseFriendApplication", callback, (a, reply) -> friends().refuseFriendApplication(a, reply));
    }

    public void deleteFriendApplication(JSONObject params, JSCallback callback) {
        // Replies through a plain done reply, so success carries no result.
        withFriendApplication(params, "deleteFriendApplication", callback, (a, reply) -> friends().deleteFriendApplication(a, done("deleteFriendApplication", callback)));
    }

    /** Finds the request with userId of type (1, default: to me; 2: from me) in the list the SDK gives, then hands it to action. */
    private void withFriendApplication(JSONObject params, String type, JSCallback callback,
                                       BiConsumer<V2TIMFriendApplication, V2TIMValueCallback<V2TIMFriendOperationResult>> action) {
        String userId = str(params, "userId", "");
        // The "type" param is the request's direction, not the type argument, which names the
        // reply.
        int kind = num(params, "type", 1);
        // Created once; both the lookup's error and the action's result come back through it.
        V2TIMValueCallback<V2TIMFriendOperationResult> reply = json(type, "result", callback);
        friends().getFriendApplicationList(new V2TIMValueCallback<V2TIMFriendApplicationResult>() {
            @Override
            public void onSuccess(V2TIMFriendApplicationResult result) {
                for (V2TIMFriendApplication a : result.getFriendApplicationList()) {
                    // The first request matching both id and direction is used.
                    if (a.getUserID().equals(userId) && a.getType() == kind) {
                        action.accept(a, reply);
                        return;
                    }
                }
                reply.onError(ERR_INVALID_PARAMETERS, "no friend request with " + userId);
            }

            @Override
            public void onError(int code, String desc) {
                reply.onError(code, desc);
            }
        });
    }

    public void createFriendGroup(JSONObject params, JSCallback callback) {
        friends().createFriendGroup(str(params, "groupName", ""), strings(params, "userIdList"), json("createFriendGroup", "resultList", callback));
    }

    /** No groupNameList: every friend group. */
    public void getFriendGroupList(JSONObject params, JSCallback callback) {
        friends().getFriendGroups(strings(params, "groupNameList"), json("getFriendGroupList", "friendGroupList", callback));
    }

    public void deleteFriendGroup(JSONObject params, JSCallback callback) {
        friends().deleteFriendGroup(strings(params, "groupNameList"), done("deleteFriendGroup", callback));
    }

    public void renameFriendGroup(JSONObject params, JSCallback callback) {
        friends().renameFriendGroup(str(params, "oldName", ""), str(params, "newName", ""), done("renameFriendGroup", callback));
    }

    public void addFriendsToFriendGroup(JSONObject params, JSCallback callback) {
        friends().addFriendsToFriendGroup(str(params, "groupName", ""), strings(params, "userIdList"), json("addFriendsToFriendGroup", "resultList", callback));
    }

    public void deleteFriendsFromFriendGroup(JSONObject params, JSCallback callback) {
        friends().deleteFriendsFromFriendGroup(str(params, "groupName", ""), strings(params, "userIdList"), json("deleteFriendsFromFriendGroup", "resultList", callback));
    }

    public void addToBlackList(JSONObject params, JSCallback callback) {
        friends().addToBlackList(strings(params, "userIdList"), json("addToBlackList", "resultList", callback));
    }

    public void deleteFromBlackList(JSONObject params, JSCallback callback) {
        friends().deleteFromBlackList(strings(params, "userIdList"), json("deleteFromBlackList", "resultList", callback));
    }

    /** Replies {type, code: 0, inviteId} once the invitation is sent. */
    private V2TIMCallback invited(String type, JSCallback callback, String[] inviteId) {
        return new DoneReply(type, callback) {
            @Override
            public void onSuccess() {
                // Reads whatever id the array holds when this runs.
                emit(callback, type, "inviteId", inviteId[0]);
            }
        };

    }

    /** timeout in seconds; 0 never times out. */
    public void invite(JSONObject params, JSCallback callback) {
        // The callback is built before invite returns the id, so it shares this one-slot array to
        // read the id from.
        String[] inviteId = new String[1];
        // timeout reads as 0 and onlineUserOnly as false when absent.
        inviteId[0] = V2TIMManager.getSignalingManager().invite(str(params, "userId", ""), str(params, "data", ""),
                params.getBooleanValue("onlineUserOnly"), null, num(params, "timeout", 0), invited("invite", callback, inviteId));
    }

    public void inviteInGroup(JSONObject params, JSCallback callback) {
        String[] inviteId = new String[1];
        // Same as invite, but for several invitees of one group.
        inviteId[0] = V2TIMManager.getSignalingManager().inviteInGroup(str(params, "groupId", ""), strings(params, "userIdList"), str(params, "data", ""),
                params.getBooleanValue("onlineUserOnly"), num(params, "timeout", 0), invited("inviteInGroup", callback, inviteId));
    }

    public void cancel(JSONObject params, JSCallback callback) {
        // inviteId and data default to "" when absent.
        V2TIMManager.getSignalingManager().cancel(str(params, "inviteId", ""), str(params, "data", ""), done("cancel", callback));
    }

    public void accept(JSONObject params, JSCallback callback) {
        V2TIMManager.getSignalingManager().accept(str(params, "inviteId", ""), str(params, "data", ""), done("accept", callback));
    }

    public void reject(JSONObject params, JSCallback callback) {
        V2TIMManager.getSignalingManager().reject(str(params, "inviteId", ""), str(params, "data", ""), done("reject", callback));
    }

    /** Forwards each signaling event to signalingCallback, with the event's name as type. */
    public class SignalingListener extends V2TIMSignalingListener {
        /**
         * An inner class: it reads its helper's signalingCallback at each event, so a callback set
         * later is used.
         */
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            // All values pass through toJson; inviteeList stays a list of ids.
            emit(signalingCallback, "onReceiveNewInvitation", "inviteId", inviteID, "inviter", inviter, "groupId", groupID, "inviteeList", inviteeList, "data", data);
        }

        @Override
        public void onInviteeAccepted(String inviteID, String invitee, String data) {
            emit(signalingCallback, "onInviteeAccepted", "inviteId", inviteID, "invitee", invitee, "data", data);
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            emit(signalingCallback, "onInviteeRejected", "inviteId", inviteID, "invitee", invitee, "data", data);
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            emit(signalingCallback, "onInvitationCancelled", "inviteId", inviteID, "inviter", inviter, "data", data);
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            emit(signalingCallback, "onInvitationTimeout", "inviteId", inviteID, "inviteeList", inviteeList);
        }
    }
}
