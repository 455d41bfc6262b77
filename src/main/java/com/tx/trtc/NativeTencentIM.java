/*
 * Exposes an instant-messaging SDK to Weex script as a single module. Each @JSMethod takes a JSON
 * argument and a JSCallback from script, then either hands both to the IMHelper singleton or calls
 * the V2TIM managers directly. Methods that build messages convert the native V2TIMMessage to
 * JSON, tag it with a generated createMessageId, and store the native object in the helper's
 * createdMessages map. Methods that need existing messages look them up by ID in the helper's
 * messageList. The add*Listener methods store a script callback on the helper and register a
 * listener built around it, so later SDK events reach script; the module's own state is only the
 * overlay-permission callback shared by requestOverlay and onActivityResult.
 */
package com.tx.trtc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMConversationListFilter;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMUserStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import im.bridge.core.BlackListCallback;
import imbridge.core.impl.ConversationListByFilterCallback;
import imbridge.core.impl.ConversationListener;
import im.bridge.core.FriendApplicationListCallback;
import im.bridge.core.FriendListCallback;
import imbridge.core.impl.FriendListener;
import im.bridge.core.GroupApplicationListCallback;
import imbridge.core.impl.GroupListener;
import imbridge.core.impl.IMHelper;
import im.bridge.core.JoinedGroupListCallback;
import im.bridge.core.LogoutCallback;
import im.bridge.core.MarkConversationCallback;
import im.bridge.core.MessageReadReceiptsCallback;
import imbridge.core.impl.SDKListener;
import imbridge.core.impl.SendMessageReadReceiptsCallback;
import im.bridge.core.SetFriendApplicationReadCallback;
import im.bridge.core.SetGroupApplicationReadCallback;
import im.bridge.core.SetSelfStatusCallback;
import imbridge.core.impl.SimpleMsgListener;
import im.bridge.core.SubscribeUserStatusCallback;
import imbridge.core.impl.TotalUnreadMessageCountCallback;
import im.bridge.core.UnsubscribeUserStatusCallback;
import im.bridge.core.UserStatusCallback;

/**
 * Extends DestroyableModule so Weex calls destroy() when the instance goes away. mWXSDKInstance,
 * inherited from the Weex base module, supplies the Android context used by initSDK, screenOn and
 * the overlay methods.
 */
public class NativeTencentIM extends WXSDKEngine.DestroyableModule {

    /**
     * Request code sent with the overlay-settings intent. onActivityResult handles only results
     * whose requestCode equals it, so both places must read the same value. Because it is static
     * and not final, a change made through any instance affects every instance.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 12345;
    /**
     * Callback from the latest requestOverlay call; onActivityResult reports the permission
     * outcome to it. A second requestOverlay before the result arrives replaces it, so only the
     * newer callback hears back.
     */
    private JSCallback floatCallback;

    /**
     * Nothing is released here. This module keeps no SDK state besides floatCallback, while the
     * listeners, script callbacks and message caches are held on the IMHelper singleton.
     */
    @Override
    public void destroy() {

    }

    /**
     * The signaling calls (invite, cancel, accept, reject, inviteInGroup) pass the script's JSON
     * and callback unchanged to IMHelper, which parses the fields and answers through the
     * callback. uiThread = true makes Weex run them on the UI thread.
     */
    @JSMethod(uiThread = true)
    public void invite(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().invite(message, callback);
    }

    @JSMethod(uiThread = true)
    public void cancel(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().cancel(message, callback);
    }

    @JSMethod(uiThread = true)
    public void accept(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().accept(message, callback);
    }

    @JSMethod(uiThread = true)
    public void reject(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().reject(message, callback);
    }

    @JSMethod(uiThread = true)
    public void inviteInGroup(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().inviteInGroup(message, callback);
    }

    /**
     * Unlike most methods here, this runs off the UI thread and returns its boolean synchronously
     * to script, in addition to anything the helper sends through the callback. The Weex instance
     * context is passed so the helper has an Android Context to initialise the SDK with.
     */
    @JSMethod(uiThread = false)
    public boolean initSDK(JSONObject message, JSCallback callback) {
        return IMHelper.getInstance().initSDK(message, mWXSDKInstance.getContext(), callback);
    }

    /**
     * The message argument keeps the script signature uniform but is not passed on; only the
     * callback reaches the helper.
     */
    @JSMethod(uiThread = true)
    public void unInitSDK(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().unInitSDK(callback);
    }

    @JSMethod(uiThread = true)
    public void login(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().login(message, callback);
    }

    @JSMethod(uiThread = true)
    public void getLoginStatus(JSONObject message, JSCallback callback) {
        // The helper builds the status JSON synchronously, so no SDK round trip is involved.
        // invokeAndKeepAlive keeps the Weex callback usable after this reply, whereas invoke
        // releases it after one use.
        JSONObject response = IMHelper.getInstance().getLoginStatus();
        if (callback != null) {
            callback.invokeAndKeepAlive(response);
        }
    }

    /**
     * screenOff and screenOn take only a callback. screenOn also passes the instance context to
     * the helper.
     */
    @JSMethod(uiThread = true)
    public void screenOff(JSCallback callback) {
        IMHelper.getInstance().screenOff(callback);
    }

    @JSMethod(uiThread = true)
    public void screenOn(JSCallback callback) {
        IMHelper.getInstance().screenOn(mWXSDKInstance.getContext(), callback);
    }

    /**
     * Stores the callback first so that onActivityResult can reach it after the settings screen
     * returns. If the app cannot draw overlays yet, this opens the system overlay-permission page
     * for this package and answers later. Otherwise it answers at once with code 0.
     * Settings.canDrawOverlays is available from API level 23.
     */
    @JSMethod(uiThread = true)
    public void requestOverlay(JSCallback callback) {
        this.floatCallback = callback;
        if (!Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
            // The package: URI opens the settings page on this app's own entry, built from the
            // context's package name. The cast requires the Weex instance context to be an
            // Activity, because only an Activity can be started for a result.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
        } else {
            JSONObject response = new JSONObject();
            response.put("type", "requestOverlay");
            response.put("code", 0);
            if (floatCallback != null) {
                // invoke delivers a single answer, and Weex releases the callback afterwards. That
                // matches the one-time nature of the permission reply.
                floatCallback.invoke(response);
            }
        }
    }

    // 权限结果返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calls super first so the base module still sees the result, then ignores every request
        // code other than the overlay one.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // The outcome comes from a fresh Settings.canDrawOverlays check, not from resultCode.
            // The reply is -1 when permission is still missing and 0 when granted, with the same
            // type field as requestOverlay's immediate reply.
            if (!Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
                JSONObject response = new JSONObject();
                response.put("type", "requestOverlay");
                response.put("code", -1);
                // If no callback was stored, the result is dropped without any reply.
                if (floatCallback == null) {
                    return;
                }
                floatCallback.invoke(response);
            } else {
                JSONObject response = new JSONObject();
                response.put("type", "requestOverlay");
                response.put("code", 0);
                if (floatCallback == null) {
                    return;
                }
                floatCallback.invoke(response);
            }
        }
    }

    /**
     * Creation only; nothing is sent. The SDK builds a text message locally, the helper converts
     * it to JSON, and a generated id is attached so script can refer back to the native object. A
     * missing textMsg key gives an empty string. If the SDK returns null, the callback is never
     * invoked.
     */
    @JSMethod(uiThread = true)
    public void createTextMessage(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String textMsg = message.containsKey("textMsg") ? message.getString("textMsg") : "";
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createTextMessage(textMsg);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            // createMessageId is both the key the native object is stored under in createdMessages
            // and the value script receives in the JSON. The two therefore stay paired.
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            // The map is checked for null. When it is null, the JSON is still returned, but the
            // native message is not kept under that id.
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void setSelfInfo(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().setSelfInfo(message, callback);
    }

    /**
     * The send*, download*, find and search methods do all argument parsing inside IMHelper; this
     * module only forwards the JSON and the callback.
     */
    @JSMethod(uiThread = true)
    public void sendC2CTextMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendC2CTextMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendC2CCustomMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendC2CCustomMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendGroupTextMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendGroupTextMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendGroupCustomMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendGroupCustomMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendImageMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendImageMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendSoundMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendSoundMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendVideoMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendVideoMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendFileMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendFileMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendFaceMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendFaceMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendLocationMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendLocationMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void sendTextAtMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().sendTextAtMessage(message, callback);
    }

    @JSMethod(uiThread = true)
    public void setSelfProfile(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().setSelfProfile(message, callback);
    }

    /**
     * Each download takes three callbacks (error, progress and completion) so script can follow
     * progress separately from the final result. All three are handed to the helper unchanged.
     */
    @JSMethod(uiThread = true)
    public void downloadVideo(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        IMHelper.getInstance().downloadVideo(message, errorCallback, progressCallback, callback);
    }

    @JSMethod(uiThread = true)
    public void downloadFile(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        IMHelper.getInstance().downloadFile(message, errorCallback, progressCallback, callback);
    }

    @JSMethod(uiThread = true)
    public void downloadSound(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        IMHelper.getInstance().downloadSound(message, errorCallback, progressCallback, callback);
    }

    @JSMethod(uiThread = true)
    public void downloadImage(JSONObject message, JSCallback errorCallback, JSCallback progressCallback, JSCallback callback) {
        IMHelper.getInstance().downloadImage(message, errorCallback, progressCallback, callback);
    }

    @JSMethod(uiThread = true)
    public void downloadMergerMessage(JSONObject message, JSCallback callback) {
        IMHelper.getInstance().downloadMergerMessage(message, callback);
    }

    /**
     * findMessages and searchLocalMessages forward their params object as is; the helper decides
     * which keys it reads.
     */
    @JSMethod(uiThread = true)
    public void findMessages(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().findMessages(params, callback);
    }

    @JSMethod(uiThread = true)
    public void searchLocalMessages(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().searchLocalMessages(params, callback);
    }

    /**
     * The C2C receive-option setter and getter are forwarded unchanged, with the reply produced by
     * the helper.
     */
    @JSMethod(uiThread = true)
    public void setC2CReceiveMessageOpt(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setC2CReceiveMessageOpt(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getC2CReceiveMessageOpt(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getC2CReceiveMessageOpt(params, callback);
    }

    /**
     * Maps the script's msgIdList to the matching native messages in helper.messageList, then asks
     * the SDK to send read receipts for them. The result returns through
     * SendMessageReadReceiptsCallback, built from the helper and the script callback. Only
     * messages already cached in messageList can match, and IDs with no match are dropped without
     * error.
     */
    @JSMethod(uiThread = true)
    public void sendMessageReadReceipts(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // A missing msgIdList becomes an empty array, so the SDK is then called with an empty
        // message list.
        JSONArray msgIdArray = params.containsKey("msgIdList") ? params.getJSONArray("msgIdList") : new JSONArray();
        List<Object> msgIdList = new ArrayList<>();
        for (Object msgId : msgIdArray) {
            msgIdList.add(msgId);
        }
        List<V2TIMMessage> messageList = new ArrayList<>();
        // Output order follows msgIdList, and each ID adds every cached message with that ID. For
        // example, msgIdList [b, a] against messageList [a, b, c] gives [b, a], and listing a
        // twice gives a twice. equals compares the raw JSON value, so a numeric ID never matches a
        // String msgID.
        for (Object msgId : msgIdList) {
            for (V2TIMMessage timMessage : helper.messageList) {
                if (msgId.equals(timMessage.getMsgID())) {
                    messageList.add(timMessage);
                }
            }
        }
        V2TIMManager.getMessageManager().sendMessageReadReceipts(messageList, new SendMessageReadReceiptsCallback(helper, callback));
    }

    /**
     * Uses the same ID-to-message lookup as sendMessageReadReceipts, but queries receipts instead
     * of sending them. MessageReadReceiptsCallback returns the result to script through the
     * helper.
     */
    @JSMethod(uiThread = true)
    public void getMessageReadReceipts(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        JSONArray msgIdArray = params.containsKey("msgIdList") ? params.getJSONArray("msgIdList") : new JSONArray();
        List<Object> msgIdList = new ArrayList<>();
        for (Object msgId : msgIdArray) {
            msgIdList.add(msgId);
        }
        List<V2TIMMessage> messageList = new ArrayList<>();
        for (Object msgId : msgIdList) {
            for (V2TIMMessage timMessage : helper.messageList) {
                if (msgId.equals(timMessage.getMsgID())) {
                    messageList.add(timMessage);
                }
            }
        }
        V2TIMManager.getMessageManager().getMessageReadReceipts(messageList, new MessageReadReceiptsCallback(helper, callback));
    }

    /**
     * Builds a custom message from three strings. customMsg becomes the data bytes and extension
     * becomes the extension bytes, both through getBytes() with the platform default charset,
     * which is UTF-8 on Android. Absent keys default to empty strings, so a call with no keys
     * yields empty data, description and extension.
     */
    @JSMethod(uiThread = true)
    public void createCustomMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String customMsg = params.containsKey("customMsg") ? params.getString("customMsg") : "";
        String desc = params.containsKey("desc") ? params.getString("desc") : "";
        String extension = params.containsKey("extension") ? params.getString("extension") : "";
        byte[] data = customMsg.getBytes();
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createCustomMessage(data, desc, extension.getBytes());
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void createFaceMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // faceIndex defaults to 0 when absent. faceData is sent as its getBytes() encoding and
        // becomes an empty byte array when missing.
        int faceIndex = params.containsKey("faceIndex") ? params.getInteger("faceIndex").intValue() : 0;
        String faceData = params.containsKey("faceData") ? params.getString("faceData") : "";
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createFaceMessage(faceIndex, faceData.getBytes());
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * path and fileName are passed to the SDK unchanged and become empty strings when absent. The
     * result follows the same JSON, id and cache steps as the other create methods.
     */
    @JSMethod(uiThread = true)
    public void createFileMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String path = params.containsKey("path") ? params.getString("path") : "";
        String fileName = params.containsKey("fileName") ? params.getString("fileName") : "";
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createFileMessage(path, fileName);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Forwarding needs the native object, so msgId is resolved against helper.messageList and the
     * first cached message with that ID is used. If msgId is absent (null), the cache is null, or
     * no ID matches, nothing is created and the callback is never invoked.
     */
    @JSMethod(uiThread = true)
    public void createForwardMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String msgId = params.containsKey("msgId") ? params.getString("msgId") : null;
        // Look up the original message among the cached ones
        V2TIMMessage original = null;
        List<V2TIMMessage> messageList = helper.messageList;
        if (messageList != null) {
            for (V2TIMMessage item : messageList) {
                if (item.getMsgID().equals(msgId)) {
                    original = item;
                    break;
                }
            }
        }
        if (original != null) {
            V2TIMMessage timMessage = V2TIMManager.getMessageManager().createForwardMessage(original);
            if (timMessage != null) {
                JSONObject json = helper.messageToJson(timMessage);
                String createMessageId = helper.generateMessageId();
                json.put("createMessageId", createMessageId);
                Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
                if (createdMessages != null) {
                    createdMessages.put(createMessageId, timMessage);
                }
                if (callback != null) {
                    callback.invokeAndKeepAlive(json);
                }
            }
        }
    }

    /**
     * Only a path is read. An empty path is still passed to the SDK, and a null result means no
     * callback.
     */
    @JSMethod(uiThread = true)
    public void createImageMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String path = params.containsKey("path") ? params.getString("path") : "";
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createImageMessage(path);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Missing coordinates become 0.0, which is a real position, so an omitted value cannot be told
     * apart from one at zero. The SDK receives the description, then longitude, then latitude.
     */
    @JSMethod(uiThread = true)
    public void createLocationMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String des = params.containsKey("des") ? params.getString("des") : "";
        float longitude = params.containsKey("longitude") ? params.getFloatValue("longitude") : 0.0F;
        float latitude = params.containsKey("latitude") ? params.getFloatValue("latitude") : 0.0F;
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createLocationMessage(des, longitude, latitude);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Collects string IDs from msgIdList and string summaries from abstractList, skipping any
     * non-string entries. It then merges the cached messages whose IDs appear in the list. title
     * and compatibleText stay null when absent.
     */
    @JSMethod(uiThread = true)
    public void createMergerMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        JSONArray msgIdArray = params.containsKey("msgIdList") ? params.getJSONArray("msgIdList") : new JSONArray();
        List<String> msgIdList = new ArrayList<>();
        for (Object item : msgIdArray) {
            if (item instanceof String) {
                msgIdList.add((String) item);
            }
        }
        JSONArray abstractArray = params.containsKey("abstractList") ? params.getJSONArray("abstractList") : new JSONArray();
        List<String> abstractList = new ArrayList<>();
        for (Object item : abstractArray) {
            if (item instanceof String) {
                abstractList.add((String) item);
            }
        }
        String compatibleText = params.containsKey("compatibleText") ? params.getString("compatibleText") : null;
        String title = null;
        if (params.containsKey("title")) {
            title = params.getString("title");
        }
        List<V2TIMMessage> mergedMessages = new ArrayList<>();
        List<V2TIMMessage> messageList = helper.messageList;
        // The outer loop walks messageList, so the merged order follows the cache rather than
        // msgIdList, and break stops a cached message from being added twice. For example, cache
        // [m1, m2, m3] with msgIdList [m3, m1] gives [m1, m3]. If nothing matches, an empty list
        // is passed to the SDK.
        if (messageList != null) {
            for (V2TIMMessage item : messageList) {
                for (String msgId : msgIdList) {
                    if (item.getMsgID().equals(msgId)) {
                        mergedMessages.add(item);
                        break;
                    }
                }
            }
        }
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createMergerMessage(mergedMessages, title, abstractList, compatibleText);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void createSoundMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String path = params.containsKey("path") ? params.getString("path") : "";
        // duration defaults to 0 through getIntValue and is passed to the SDK unconverted,
        // together with the path.
        int duration = params.containsKey("duration") ? params.getIntValue("duration") : 0;
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createSoundMessage(path, duration);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Builds an @-mention text message. The userIdList entries go to the SDK as raw objects, and
     * their types are not checked.
     */
    @JSMethod(uiThread = true)
    public void createTextAtMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String textMsg = params.containsKey("textMsg") ? params.getString("textMsg") : "";
        JSONArray userIdArray = params.containsKey("userIdList") ? params.getJSONArray("userIdList") : new JSONArray();
        List atUserList = new ArrayList<>();
        for (Object userId : userIdArray) {
            // "all" mentions everyone in the group
            if (userId.equals("all")) {
                // The SDK's at-all marker string replaces "all". For example, ["u1", "all"]
                // becomes ["u1", "__kImSDK_MesssageAtALL__"], and every other entry passes through
                // unchanged.
                userId = "__kImSDK_MesssageAtALL__";
            }
            atUserList.add(userId);
        }
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createTextAtMessage(textMsg, atUserList);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Each of the four video arguments has a default when absent: empty path, type and
     * snapshotPath, and a duration of 0.
     */
    @JSMethod(uiThread = true)
    public void createVideoMessage(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        String path = params.containsKey("path") ? params.getString("path") : "";
        String type = params.containsKey("type") ? params.getString("type") : "";
        int duration = params.containsKey("duration") ? params.getIntValue("duration") : 0;
        String snapshotPath = params.containsKey("snapshotPath") ? params.getString("snapshotPath") : "";
        V2TIMMessage timMessage = V2TIMManager.getMessageManager().createVideoMessage(path, type, duration, snapshotPath);
        if (timMessage != null) {
            JSONObject json = helper.messageToJson(timMessage);
            String createMessageId = helper.generateMessageId();
            json.put("createMessageId", createMessageId);
            Map<String, V2TIMMessage> createdMessages = helper.createdMessages;
            if (createdMessages != null) {
                createdMessages.put(createMessageId, timMessage);
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * The get*Url methods are resolved entirely inside IMHelper from the given parameters, and the
     * reply comes through the callback.
     */
    @JSMethod(uiThread = true)
    public void getFileUrl(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getFileUrl(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getImageUrl(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getImageUrl(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getSoundUrl(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getSoundUrl(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getVideoUrl(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getVideoUrl(params, callback);
    }

    /**
     * Reads the SDK version synchronously and wraps it with a type tag so script can tell this
     * reply apart from others on shared handlers. Nothing is sent when callback is null.
     */
    @JSMethod(uiThread = true)
    public void getVersion(JSONObject params, JSCallback callback) {
        String version = V2TIMManager.getInstance().getVersion();
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("version", version);
            json.put("type", "getVersion");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void getLoginUser(JSONObject params, JSCallback callback) {
        // Wraps the SDK's current login user in the same way, under loginUser with its own type
        // tag.
        final String loginUser = V2TIMManager.getInstance().getLoginUser();
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("loginUser", loginUser);
            json.put("type", "getLoginUser");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void addIMSDKListener(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // The script callback is stored on the helper so the SDK listener can push later events to
        // script. Calling this again replaces the stored callback and the listener object.
        helper.sdkCallback = callback;
        // The old listener is removed before the field is overwritten. Reversing the order would
        // lose the reference and leave the old listener registered, so events would arrive twice.
        V2TIMManager.getInstance().removeIMSDKListener(helper.sdkListener);
        helper.sdkListener = new SDKListener(helper);
        V2TIMManager.getInstance().addIMSDKListener(helper.sdkListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addIMSDKListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void addAdvancedMsgListener(JSONObject params, JSCallback callback) {
        // The helper object itself is the advanced message listener; only its callback field
        // changes, so events go to the latest script callback. No earlier registration is removed
        // before adding.
        IMHelper helper = IMHelper.getInstance();
        helper.advancedMsgCallback = callback;
        V2TIMManager.getMessageManager().addAdvancedMsgListener(helper);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addAdvancedMsgListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void addConversationListener(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Stores the callback that conversation events are sent to, then registers a fresh
        // listener that reports through the helper in place of the previous one.
        helper.conversationCallback = callback;
        // Removal uses the reference still held in the field; only after that is the field
        // replaced and the new listener registered.
        V2TIMManager.getConversationManager().removeConversationListener(helper.conversationListener);
        helper.conversationListener = new ConversationListener(helper);
        V2TIMManager.getConversationManager().addConversationListener(helper.conversationListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addConversationListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void addFriendListener(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // friendCallback receives friend events. The FriendListener built with the helper is the
        // object actually registered with the friendship manager.
        helper.friendCallback = callback;
        // A new listener replaces the one kept on the helper, which is unregistered first.
        V2TIMManager.getFriendshipManager().removeFriendListener(helper.friendListener);
        helper.friendListener = new FriendListener(helper);
        V2TIMManager.getFriendshipManager().addFriendListener(helper.friendListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addFriendListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void addGroupListener(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        helper.groupCallback = callback;
        // Group events follow the same replace pattern, but the listener is registered on
        // V2TIMManager itself rather than on the group manager.
        V2TIMManager.getInstance().removeGroupListener(helper.groupListener);
        helper.groupListener = new GroupListener(helper);
        V2TIMManager.getInstance().addGroupListener(helper.groupListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addGroupListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void addSignalingListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        helper.signalingCallback = callback;
        V2TIMManager.getSignalingManager().removeSignalingListener(helper.signalingListener);
        // SignalingListener is an inner class of IMHelper, so helper.new binds each instance to
        // the helper that holds signalingCallback.
        helper.signalingListener = helper.new SignalingListener();
        V2TIMManager.getSignalingManager().addSignalingListener(helper.signalingListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addSignalingListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeAdvancedMsgListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Clears the callback and unregisters the helper, which is the same object that
        // addAdvancedMsgListener registered.
        helper.advancedMsgCallback = null;
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(helper);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeAdvancedMsgListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeConversationListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Only unregisters the listener. helper.conversationCallback and the conversationListener
        // field stay as they are.
        V2TIMManager.getConversationManager().removeConversationListener(helper.conversationListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeConversationListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeFriendListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Clears the callback first, then unregisters and drops the listener only when one exists.
        // Calling this twice therefore does nothing extra and still confirms to script.
        helper.friendCallback = null;
        if (helper.friendListener != null) {
            V2TIMManager.getFriendshipManager().removeFriendListener(helper.friendListener);
            helper.friendListener = null;
        }
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeFriendListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeGroupListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Same teardown as for friends: callback cleared, listener unregistered and nulled only if
        // present, confirmation always sent.
        helper.groupCallback = null;
        if (helper.groupListener != null) {
            V2TIMManager.getInstance().removeGroupListener(helper.groupListener);
            helper.groupListener = null;
        }
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeGroupListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeIMSDKListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Same teardown for the SDK listener; the confirmation is sent even if nothing was
        // registered.
        helper.sdkCallback = null;
        if (helper.sdkListener != null) {
            V2TIMManager.getInstance().removeIMSDKListener(helper.sdkListener);
            helper.sdkListener = null;
        }
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeIMSDKListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeSignalingListener(JSONObject message, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Unregisters the signaling listener, but keeps signalingCallback and the listener field
        // set on the helper.
        V2TIMManager.getSignalingManager().removeSignalingListener(helper.signalingListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeSignalingListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    /**
     * Marking group and C2C messages as read is parsed and performed by the helper.
     */
    @JSMethod(uiThread = true)
    public void markGroupMessageAsRead(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().markGroupMessageAsRead(params, callback);
    }

    @JSMethod(uiThread = true)
    public void markC2CMessageAsRead(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().markC2CMessageAsRead(params, callback);
    }

    /**
     * Marks conversations in bulk. The conversationIdList entries go to the SDK as raw objects,
     * and markType defaults to 0. enableMark defaults to true, so omitting it sets the mark rather
     * than clearing it.
     */
    @JSMethod(uiThread = true)
    public void markConversation(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        JSONArray conversationIdArray = params.containsKey("conversationIdList") ? params.getJSONArray("conversationIdList") : new JSONArray();
        List conversationIdList = new ArrayList<>();
        for (Object conversationId : conversationIdArray) {
            conversationIdList.add(conversationId);
        }
        int markType = params.containsKey("markType") ? params.getIntValue("markType") : 0;
        boolean enableMark = params.containsKey("enableMark") ? params.getBoolean("enableMark").booleanValue() : true;
        V2TIMManager.getConversationManager().markConversation(conversationIdList, markType, enableMark, new MarkConversationCallback(helper, callback));
    }

    /**
     * Revoking, deleting and pinning conversations or messages are forwarded unchanged to the
     * helper.
     */
    @JSMethod(uiThread = true)
    public void revokeMessage(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().revokeMessage(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteConversation(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteConversation(params, callback);
    }

    @JSMethod(uiThread = true)
    public void pinConversation(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().pinConversation(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getConversationList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getConversationList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getConversation(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getConversation(params, callback);
    }

    @JSMethod(uiThread = true)
    public void clearC2CHistoryMessage(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().clearC2CHistoryMessage(params, callback);
    }

    @JSMethod(uiThread = true)
    public void clearGroupHistoryMessage(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().clearGroupHistoryMessage(params, callback);
    }

    /**
     * Pages through conversations using a filter. nextSeq and count default to 0, and each filter
     * field is set only when its key is present, otherwise the filter keeps its own default. For
     * example, {conversationType: 1, count: 20} sets only the type and asks for 20 conversations
     * from sequence 0.
     */
    @JSMethod(uiThread = true)
    public void getConversationListByFilter(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        int nextSeq = params.containsKey("nextSeq") ? params.getIntValue("nextSeq") : 0;
        int count = params.containsKey("count") ? params.getIntValue("count") : 0;
        V2TIMConversationListFilter filter = new V2TIMConversationListFilter();
        if (params.containsKey("markType")) {
            filter.setMarkType(params.getIntValue("markType"));
        }
        if (params.containsKey("conversationType")) {
            filter.setConversationType(params.getIntValue("conversationType"));
        }
        if (params.containsKey("conversationGroup")) {
            filter.setConversationGroup(params.getString("conversationGroup"));
        }
        V2TIMManager.getConversationManager().getConversationListByFilter(filter, nextSeq, count, new ConversationListByFilterCallback(helper, callback));
    }

    /**
     * The group lifecycle and membership calls below pass their JSON to the helper unchanged.
     */
    @JSMethod(uiThread = true)
    public void createGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().createGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void quitGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().quitGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void dismissGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().dismissGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void kickGroupMember(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().kickGroupMember(params, callback);
    }

    @JSMethod(uiThread = true)
    public void joinGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().joinGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void initGroupAttributes(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().initGroupAttributes(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupAttributes(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setGroupAttributes(params, callback);
    }

    @JSMethod(uiThread = true)
    public void removeMessages(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().removeMessages(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteMessages(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteMessages(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteMessageFromLocalStorage(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteMessageFromLocalStorage(params, callback);
    }

    /**
     * The two local-storage inserts run off the UI thread and return the helper's String
     * synchronously to script, in addition to any callback reply.
     */
    @JSMethod(uiThread = false)
    public String insertGroupMessageToLocalStorage(JSONObject params, JSCallback callback) {
        return IMHelper.getInstance().insertGroupMessageToLocalStorage(params, callback);
    }

    @JSMethod(uiThread = false)
    public String insertC2CMessageToLocalStorage(JSONObject params, JSCallback callback) {
        return IMHelper.getInstance().insertC2CMessageToLocalStorage(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getGroupAttributes(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getGroupAttributes(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteGroupAttributes(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteGroupAttributes(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getGroupMemberList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getGroupMemberList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getGroupMembersInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getGroupMembersInfo(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupMemberInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setGroupMemberInfo(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupMemberRole(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setGroupMemberRole(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupMemberMuteTime(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setGroupMemberMuteTime(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setGroupInfo(params, callback);
    }

    @JSMethod(uiThread = true)
    public void modifyMessage(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().modifyMessage(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupReceiveMessageOpt(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setGroupReceiveMessageOpt(params, callback);
    }

    @JSMethod(uiThread = true)
    public void transferGroupOwner(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().transferGroupOwner(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setOfflinePushConfig(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setOfflinePushConfig(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getGroupsInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getGroupsInfo(params, callback);
    }

    @JSMethod(uiThread = true)
    public void searchGroups(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().searchGroups(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getGroupOnlineMemberCount(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getGroupOnlineMemberCount(params, callback);
    }

    @JSMethod(uiThread = true)
    public void searchGroupMembers(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().searchGroupMembers(params, callback);
    }

    /**
     * History paging for group and C2C chats is handled entirely by the helper.
     */
    @JSMethod(uiThread = true)
    public void getGroupHistoryMessageList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getGroupHistoryMessageList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getC2CHistoryMessageList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getC2CHistoryMessageList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getUsersInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getUsersInfo(params, callback);
    }

    /**
     * The three user-status calls build a raw list from userIdList, which is empty when absent,
     * without checking element types. A callback adapter built from the helper and the script
     * callback then reports the result.
     */
    @JSMethod(uiThread = true)
    public void subscribeUserStatus(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        JSONArray userIdArray = params.containsKey("userIdList") ? params.getJSONArray("userIdList") : new JSONArray();
        List userIdList = new ArrayList<>();
        for (Object userId : userIdArray) {
            userIdList.add(userId);
        }
        V2TIMManager.getInstance().subscribeUserStatus(userIdList, new SubscribeUserStatusCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void unsubscribeUserStatus(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        JSONArray userIdArray = params.containsKey("userIdList") ? params.getJSONArray("userIdList") : new JSONArray();
        List userIdList = new ArrayList<>();
        for (Object userId : userIdArray) {
            userIdList.add(userId);
        }
        V2TIMManager.getInstance().unsubscribeUserStatus(userIdList, new UnsubscribeUserStatusCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void getUserStatus(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        JSONArray userIdArray = params.containsKey("userIdList") ? params.getJSONArray("userIdList") : new JSONArray();
        List userIdList = new ArrayList<>();
        for (Object userId : userIdArray) {
            userIdList.add(userId);
        }
        V2TIMManager.getInstance().getUserStatus(userIdList, new UserStatusCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void setSelfStatus(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMUserStatus status = new V2TIMUserStatus();
        // Only the custom status text is set on a fresh V2TIMUserStatus; a missing customStatus
        // passes null.
        status.setCustomStatus(params.containsKey("customStatus") ? params.getString("customStatus") : null);
        V2TIMManager.getInstance().setSelfStatus(status, new SetSelfStatusCallback(helper, callback));
    }

    /**
     * The friend and blacklist calls here are forwarded with their JSON to the helper.
     */
    @JSMethod(uiThread = true)
    public void deleteFriendsFromFriendGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteFriendsFromFriendGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteFromFriendList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteFromFriendList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteFromBlackList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteFromBlackList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void searchFriends(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().searchFriends(params, callback);
    }

    @JSMethod(uiThread = true)
    public void checkFriend(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().checkFriend(params, callback);
    }

    /**
     * Takes only a callback, with no JSON argument. FriendListCallback returns the list through
     * the helper.
     */
    @JSMethod(uiThread = true)
    public void getFriendList(JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getFriendshipManager().getFriendList(new FriendListCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void getFriendsInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getFriendsInfo(params, callback);
    }

    @JSMethod(uiThread = true)
    public void addFriend(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().addFriend(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setFriendInfo(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setFriendInfo(params, callback);
    }

    /**
     * params is not read, because the SDK call needs nothing besides the callback adapter. The
     * same holds for setFriendApplicationRead, getBlackList, getTotalUnreadMessageCount and
     * logout.
     */
    @JSMethod(uiThread = true)
    public void getFriendApplicationList(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getFriendshipManager().getFriendApplicationList(new FriendApplicationListCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void acceptFriendApplication(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().acceptFriendApplication(params, callback);
    }

    @JSMethod(uiThread = true)
    public void refuseFriendApplication(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().refuseFriendApplication(params, callback);
    }

    @JSMethod(uiThread = true)
    public void deleteFriendApplication(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteFriendApplication(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setFriendApplicationRead(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getFriendshipManager().setFriendApplicationRead(new SetFriendApplicationReadCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void deleteFriendGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().deleteFriendGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void addFriendsToFriendGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().addFriendsToFriendGroup(params, callback);
    }

    /**
     * getGroupApplicationList, getJoinedGroupList and setGroupApplicationRead take no JSON
     * argument at all, so script calls them with only a callback.
     */
    @JSMethod(uiThread = true)
    public void getGroupApplicationList(JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getGroupManager().getGroupApplicationList(new GroupApplicationListCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void addToBlackList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().addToBlackList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getBlackList(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getFriendshipManager().getBlackList(new BlackListCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void getFriendGroupList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().getFriendGroupList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getJoinedGroupList(JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getGroupManager().getJoinedGroupList(new JoinedGroupListCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void acceptGroupApplication(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().acceptGroupApplication(params, callback);
    }

    @JSMethod(uiThread = true)
    public void refuseGroupApplication(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().refuseGroupApplication(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setGroupApplicationRead(JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        V2TIMManager.getGroupManager().setGroupApplicationRead(new SetGroupApplicationReadCallback(helper, callback));
    }

    /**
     * Friend-group creation, renaming, group creation with members and drafts are parsed inside
     * the helper.
     */
    @JSMethod(uiThread = true)
    public void createFriendGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().createFriendGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void createGroupWithMemberList(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().createGroupWithMemberList(params, callback);
    }

    @JSMethod(uiThread = true)
    public void setConversationDraft(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().setConversationDraft(params, callback);
    }

    @JSMethod(uiThread = true)
    public void renameFriendGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().renameFriendGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void getTotalUnreadMessageCount(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // The total count arrives asynchronously through TotalUnreadMessageCountCallback.
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(new TotalUnreadMessageCountCallback(helper, callback));
    }

    @JSMethod(uiThread = true)
    public void logout(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Logs out through the SDK directly; listener and cache state on the helper is not touched
        // here.
        V2TIMManager.getInstance().logout(new LogoutCallback(helper, callback));
    }

    /**
     * appendElem, inviteUserToGroup and muteGroupMember forward their parameters unchanged to the
     * helper.
     */
    @JSMethod(uiThread = true)
    public void appendElem(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().appendElem(params, callback);
    }

    @JSMethod(uiThread = true)
    public void inviteUserToGroup(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().inviteUserToGroup(params, callback);
    }

    @JSMethod(uiThread = true)
    public void muteGroupMember(JSONObject params, JSCallback callback) {
        IMHelper.getInstance().muteGroupMember(params, callback);
    }

    @JSMethod(uiThread = true)
    public void addSimpleMsgListener(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        helper.simpleMsgCallback = callback;
        // The listener field is overwritten directly, so removeSimpleMsgListener can unregister
        // only the listener stored last.
        helper.simpleMsgListener = new SimpleMsgListener(helper);
        V2TIMManager.getInstance().addSimpleMsgListener(helper.simpleMsgListener);
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "addSimpleMsgListener");
            callback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = true)
    public void removeSimpleMsgListener(JSONObject params, JSCallback callback) {
        IMHelper helper = IMHelper.getInstance();
        // Clears the callback, then unregisters and nulls the stored listener if one is present;
        // the confirmation is sent either way.
        helper.simpleMsgCallback = null;
        if (helper.simpleMsgListener != null) {
            V2TIMManager.getInstance().removeSimpleMsgListener(helper.simpleMsgListener);
            helper.simpleMsgListener = null;
        }
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("type", "removeSimpleMsgListener");
            callback.invokeAndKeepAlive(json);
        }
    }
}
