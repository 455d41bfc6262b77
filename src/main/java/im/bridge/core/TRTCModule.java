/*
 * Connects a Weex JavaScript page to the TRTC SDK by turning JSON option maps into SDK parameter
 * objects and passing them to the shared TRTCCloud. getInstance must run first, because it sets
 * that static TRTCCloud from the given context. enterRoom stores the page callback and installs a
 * CloudEventListener. Each listener handler turns one SDK event into a JSON object with a "type"
 * key and sends it to that stored callback, which stays alive for repeated calls. Other helpers
 * start or finish screen activities, record locally, play effects and hand Weex video host views
 * to a binder; exitRoom clears the shared static call flags.
 */
package im.bridge.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ComponentObserver;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.component.WXComponent;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tx.trtc.TRTC;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used as a process-wide singleton through getInstance; the TRTCCloud and call-state fields are
 * static, so every caller shares them.
 */
public class TRTCModule {

    /**
     * Created lazily by getInstance and never cleared in this class, so the same object, and its
     * stored callback, persists across calls.
     */
    public static TRTCModule instance = null;
    /**
     * Cleared by exitRoom; nothing in this class sets it.
     */
    public static TXCloudVideoView localVideoView;

    // 核心类
    public static TRTCCloud trtcCloud;
    /**
     * Replaced on every enterRoom, and the new listener is registered with trtcCloud at once, so
     * only the listener from the latest enterRoom gets SDK events.
     */
    public TRTCCloudListener cloudListener;

    /**
     * Every one of these five flags is reset to false in exitRoom, so each room starts with a
     * clean dialog and permission-answer state.
     */
    public static boolean dialogShown = false;
    public static boolean audioAnswered = false;
    public static boolean cameraAnswered = false;
    public static boolean cameraWanted = false;
    public static boolean audioWanted = false;

    /**
     * Read by CloudEventListener each time an event fires, not copied when the listener is
     * created, so assigning a new callback redirects every later event.
     */
    public JSCallback callback;

    /**
     * Reads each option with a default when its key is absent, builds TRTCParams, then installs a
     * fresh listener before entering the room so that onEnterRoom and the events after it reach
     * this call's callback.
     */
    public void enterRoom(JSONObject options,JSCallback callback) {
        this.callback = callback;
        // Missing "appId" or "roomId" gives 0, missing strings give "", which is what the later
        // empty checks test against.
        int sdkAppId = options.containsKey("appId") ? options.getInteger("appId") : 0;
        String appKey = options.containsKey("appKey") ? options.getString("appKey") : "";
        String userId = options.containsKey("userId") ? options.getString("userId") : "";
        String userSig = options.containsKey("userSig") ? options.getString("userSig") : "";
        // Only a missing, null or empty "userSig" triggers generation from userId, sdkAppId and
        // appKey; a supplied signature is used as given.
        if(userSig == null || userSig.equals("")){
            userSig = UserSigGenerator.generate(userId,sdkAppId, appKey);
        }
        int roomId = options.containsKey("roomId") ? options.getInteger("roomId") : 0;
        String strRoomId = options.containsKey("strRoomId") ? options.getString("strRoomId") : "";
        String privateMapKey = options.containsKey("privateMapKey") ? options.getString("privateMapKey") : "";
        // Without "role" the user enters as anchor, and without "scene" the video-call scene is
        // used.
        int role = options.containsKey("role") ? options.getInteger("role") : TRTCCloudDef.TRTCRoleAnchor;

        String streamId = options.containsKey("streamId") ? options.getString("streamId") : "";
        String userDefineRecordId = options.containsKey("userDefineRecordId") ? options.getString("userDefineRecordId") : "";
        int appScene = options.containsKey("scene") ? options.getInteger("scene") : TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL;
        // The last constructor argument is an empty string; roomId and strRoomId are both set, so
        // with no "strRoomId" option strRoomId is "" beside the numeric room.
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig,roomId,privateMapKey, "");
        params.role = role;
        params.strRoomId = strRoomId;
        // 设置发送流时的 streamId
        if(!streamId.equals(""))
            params.streamId = streamId;
        // 用于录制时标识用户
        if(!userDefineRecordId.equals(""))
            params.userDefineRecordId = userDefineRecordId;

        // The listener must be set before enterRoom, or the SDK's onEnterRoom result could arrive
        // with no listener to forward it.
        cloudListener = new CloudEventListener();
        trtcCloud.setListener(cloudListener);
        trtcCloud.enterRoom(params,appScene);

    }


    /**
     * Finishes each Activity registered in activities, then reports {code: 0, type: "screenOff"}
     * through the given callback, not the stored event callback.
     */
    public void turnScreenOff(JSCallback callback) {
        // Iterates the map's live key set; the map itself is left unchanged by this loop.
        Iterator<String> keys = activities.keySet().iterator();
        while (keys.hasNext()){
            String key = keys.next();
            Activity value = activities.get(key);
            value.finish();
        }
        JSONObject res = new JSONObject();
        res.put("code",0);
        res.put("type","screenOff");
        if(callback!=null){
            callback.invoke(res);
        }
    }


    /**
     * Chooses an output file, fills TRTCLocalRecordingParams with it and the optional type and
     * interval, starts recording, then reports the chosen path to the callback.
     */
    public void startLocalRecording(Context context,JSONObject options,JSCallback callback) {
        String filepath = "";
        // A default path exists only when external storage is mounted; otherwise filepath stays ""
        // unless the caller supplies "path".
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            String recordDir=path.toString()+"/TRTCAudioDir";
            File f = new File(recordDir);
            if(!f.exists()){
                // mkdir creates only the last directory level, and its result is not checked.
                f.mkdir();
            }
            // The file name is the current time in milliseconds, for example a clock value of
            // 12345 gives "<external storage>/TRTCAudioDir/12345.mp4".
            filepath = recordDir + "/" + String.valueOf(System.currentTimeMillis()) + ".mp4";
        }
        // A "path" option always wins over the default, even when storage is mounted; a present
        // but null "path" value replaces the default with null.
        filepath = options.containsKey("path") ? options.getString("path") : filepath;
        TRTCCloudDef.TRTCLocalRecordingParams params = new TRTCCloudDef.TRTCLocalRecordingParams();
        params.filePath = filepath;
        // 设置录制类型
        if(options.containsKey("recordType")){
            params.recordType = options.getIntValue("recordType");
        }

        // 录制进度回调间隔
        if(options.containsKey("interval")){
            params.interval = options.getIntValue("interval");
        }
        trtcCloud.startLocalRecording(params);
        JSONObject json = new JSONObject();
        json.put("path",filepath);
        // invokeAndKeepAlive leaves this callback usable after the path is reported.
        if(callback != null){
            callback.invokeAndKeepAlive(json);
        }
    }

    /**
     * Creates the singleton only on first use, but reassigns trtcCloud from the context on every
     * call, so callers should obtain the module here before using any method that touches
     * trtcCloud.
     */
    public static TRTCModule getInstance(Context context) {
        if(instance == null) {
            instance = new TRTCModule();
        }
        trtcCloud = TRTCCloud.sharedInstance(context);
        return instance;
    }

    /**
     * Resets the shared call flags and the local view before leaving, so state from this room is
     * gone even before the SDK reports onExitRoom.
     */
    public void exitRoom() {
        dialogShown = false;
        audioWanted = false;
        cameraWanted = false;
        cameraAnswered = false;
        audioAnswered = false;
        localVideoView = null;
        // The stored callback and listener are kept, so the later onExitRoom event still reaches
        // the page.
        trtcCloud.exitRoom();
    }

    /**
     * Keyed by string; turnScreenOff finishes every Activity it holds, and nothing in this class
     * adds entries.
     */
    public static Map<String,Activity> activities=new HashMap<String,Activity>();

    /**
     * Starts the TRTC activity from the given context and immediately reports {code: 0, type:
     * "screenOn"}, without waiting for the activity to appear.
     */
    public void turnScreenOn(Context context, JSCallback callback) {
        Intent intent = new Intent(context, TRTC.class);
        // NEW_TASK is needed to start an activity from a context that may not be an Activity;
        // EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
        JSONObject ret = new JSONObject();
        ret.put("code",0);
        ret.put("type","screenOn");
        if(callback!=null){
            callback.invoke(ret);
        }
    }

    /**
     * Builds an audio effect from the options and plays it; defaults are effectId 0, path "",
     * loopCount 0, publish true and volume 0.
     */
    public void playAudioEffect(JSONObject options) {
        int effectId = options.containsKey("effectId") ? options.getInteger("effectId") : 0;
        String path = options.containsKey("path") ? options.getString("path") : "";
        TRTCCloudDef.TRTCAudioEffectParam params = new TRTCCloudDef.TRTCAudioEffectParam(effectId,path);
        int loopCount = options.containsKey("loopCount") ? options.getIntValue("loopCount") : 0;
        // Unlike the numeric fields, "publish" defaults to true when the key is absent.
        boolean publish = options.containsKey("publish") ? options.getBooleanValue("publish") : true;
        int volume = options.containsKey("volume") ? options.getIntValue("volume") : 0;
        params.loopCount = loopCount;
        params.publish = publish;
        params.volume = volume;
        trtcCloud.playAudioEffect(params);
    }

    /**
     * Looks up the Weex component named by ref and gives the binder its TXCloudVideoView both now,
     * if the host view exists, and later, when a view is created.
     */
    public void bindVideoView(WXSDKInstance instance, String ref, LocalVideoBinder binder) {
        // The component is found by the instance id together with the ref string.
        WXComponent component = WXSDKManager.getInstance().getWXRenderManager().getWXComponent(instance.getInstanceId(),ref);
        // The observer is registered on the whole Weex instance, not on this component, so its
        // handlers do not check the ref.
        component.getInstance().setComponentObserver(new ComponentObserver() {
            @Override
            public void onCreate(WXComponent comp) {

            }

            @Override
            public void onViewCreated(WXComponent comp, View hostView) {
                // Any created host view in that instance that is a TXCloudVideoView is passed to
                // the binder; other view types are ignored.
                if(hostView instanceof TXCloudVideoView) {
                    binder.bind((TXCloudVideoView) hostView);
                }
            }

            @Override
            public void onPreDestory(WXComponent comp) {

            }
        });

        // Covers a component whose view was created before the observer was set; if both paths
        // fire, the binder is called twice.
        if(component.getHostView() instanceof TXCloudVideoView) {
            binder.bind((TXCloudVideoView)component.getHostView());
        }
    }

    /**
     * An inner class, so every handler reads the enclosing module's current callback field. Each
     * handler builds a JSONObject with "type" plus event fields and sends it with
     * invokeAndKeepAlive, skipping the send when callback is null.
     */
    public class CloudEventListener extends TRTCCloudListener {

        /**
         * Reports the new route as "route" and the previous route as "fromRoute".
         */
        @Override
        public void onAudioRouteChanged(int newRoute, int oldRoute) {
            JSONObject res = new JSONObject();
            try {
                res.put("type","onAudioRouteChanged");
                res.put("route",newRoute);
                res.put("fromRoute",oldRoute);
                if(callback != null)
                    callback.invokeAndKeepAlive(res);
            }catch (JSONException err){
                err.printStackTrace();
            }
        }

        @Override
        public void onCameraDidReady() {
            JSONObject res = new JSONObject();
            try {
                res.put("type","onCameraDidReady");
                if(callback != null)
                    callback.invokeAndKeepAlive(res);
            }catch (JSONException err){
                err.printStackTrace();
            }
        }

        @Override
        public void onConnectOtherRoom(String userID, int errCode, String errMsg) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onConnectOtherRoom");
                json.put("userId", userID);
                json.put("code", errCode);
                json.put("message", errMsg);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onConnectionLost() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onConnectionLost");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onConnectionRecovery() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onConnectionRecovery");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onDisConnectOtherRoom");
                json.put("code", errCode);
                json.put("message", errMsg);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * "code" carries the SDK result value unchanged.
         */
        @Override
        public void onEnterRoom(long result) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onEnterRoom");
                json.put("code", result);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * The type here is "error", not "onError", and extraInfo is not forwarded; the page must
         * match that exact type string.
         */
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "error");
                json.put("code", errCode);
                json.put("message", errMsg);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * The exit reason is sent under "code", as in the other handlers that report a code.
         */
        @Override
        public void onExitRoom(int reason) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onExitRoom");
                json.put("code", reason);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onFirstAudioFrame");
                json.put("userId", userId);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * The payload carries userId, streamType, width and height.
         */
        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onFirstVideoFrame");
                json.put("userId", userId);
                json.put("streamType", streamType);
                json.put("width", width);
                json.put("height", height);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onLocalRecordBegin(int errCode, String storagePath) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onLocalRecordBegin");
                json.put("code", errCode);
                // storagePath is added only when non-null, so a page must allow the key to be
                // absent.
                if (storagePath != null)
                    json.put("storagePath", storagePath);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * The completed file path goes under "storagePath", the same key as onLocalRecordBegin and
         * onLocalRecording, not "recordPath".
         */
        @Override
        public void onLocalRecordComplete(int errCode, String recordPath) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onLocalRecordComplete");
                json.put("code", errCode);
                if (recordPath != null)
                    json.put("storagePath", recordPath);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onLocalRecording(long duration, String storagePath) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onLocalRecording");
                json.put("duration", duration);
                if (storagePath != null)
                    json.put("storagePath", storagePath);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onMicDidReady() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onMicDidReady");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * Here the error code is sent as "errCode" rather than "code".
         */
        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onMissCustomCmdMsg");
                json.put("userId", userId);
                json.put("cmdID", cmdID);
                json.put("errCode", errCode);
                json.put("missed", missed);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * Sends the local user's quality at the top level and each remote user's quality in a
         * "remoteQuality" array.
         */
        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            JSONObject json = new JSONObject();
            try {
                // The local userId is written only when non-null, so the top level may carry
                // "quality" without "userId".
                if (localQuality != null) {
                    if (localQuality.userId != null)
                        json.put("userId", localQuality.userId);
                    json.put("quality", localQuality.quality);
                }
                ArrayList<JSONObject> ret = new ArrayList();
                // The loop dereferences remoteQuality, so a null list would raise a
                // NullPointerException, which the JSONException catch does not handle. For
                // example, two remote users give a "remoteQuality" array of two objects with
                // "quality" and any non-null "userId".
                for (TRTCCloudDef.TRTCQuality item : remoteQuality) {
                    JSONObject arr = new JSONObject();
                    if (item.userId != null)
                        arr.put("userId", item.userId);
                    arr.put("quality", item.quality);
                    ret.add(arr);
                }
                json.put("remoteQuality", ret);
                json.put("type", "onNetworkQuality");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onRecvCustomCmdMsg");
                json.put("userId", userId);
                json.put("cmdID", cmdID);
                json.put("seq", seq);
                // The payload bytes become a String using the platform default charset.
                json.put("message", new String(message));
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] message) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onRecvSEIMsg");
                json.put("userId", userId);
                // The SEI bytes become a String with the platform default charset, as in
                // onRecvCustomCmdMsg.
                json.put("message", new String(message));
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onRemoteUserEnterRoom");
                json.put("userId", userId);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onRemoteUserLeaveRoom");
                json.put("userId", userId);
                // The leave reason is sent as "code".
                json.put("code", reason);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onScreenCapturePaused() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onScreenCapturePaused");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onScreenCaptureResumed() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onScreenCaptureResumed");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onScreenCaptureStarted() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onScreenCaptureStarted");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onScreenCaptureStopped");
                // This handler names its value "reason" instead of "code".
                json.put("reason", reason);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onSendFirstLocalAudioFrame");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onSendFirstLocalVideoFrame");
                json.put("streamType", streamType);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onSetMixTranscodingConfig(int errCode, String errMsg) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onSetMixTranscodingConfig");
                // Uses "status" and "errMsg" here, unlike the "code" and "message" keys of the
                // other error-style events.
                json.put("status", errCode);
                json.put("errMsg", errMsg);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onSwitchRole");
                json.put("code", errCode);
                json.put("message", errMsg);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onTryToReconnect() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onTryToReconnect");
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }

        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onUserAudioAvailable");
                json.put("userId", userId);
                json.put("available", available);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onUserEnter(String userId) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onUserEnter");
                json.put("userId", userId);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onUserExit(String userId, int reason) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onUserExit");
                json.put("userId", userId);
                json.put("code", reason);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onUserSubStreamAvailable");
                json.put("userId", userId);
                json.put("available", available);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onUserVideoAvailable");
                json.put("userId", userId);
                json.put("available", available);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * Collects one {userId, volume} object per entry into "userVolumes" and adds the overall
         * "totalVolume".
         */
        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            JSONObject dict = new JSONObject();
            try {
                ArrayList<JSONObject> volArr = new ArrayList();
                for (TRTCCloudDef.TRTCVolumeInfo item : userVolumes) {
                    JSONObject info = new JSONObject();
                    // userId is skipped when null, so an entry may hold only "volume".
                    if (item.userId != null) {
                        info.put("userId", item.userId);
                    }
                    info.put("volume", item.volume);
                    volArr.add(info);
                }
                dict.put("userVolumes", volArr);
                dict.put("totalVolume", totalVolume);
                dict.put("type", "onUserVoiceVolume");
                if (callback != null)
                    callback.invokeAndKeepAlive(dict);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        /**
         * Sends the code and message; extraInfo is not forwarded, as in onError.
         */
        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "onWarning");
                json.put("code", warningCode);
                json.put("message", warningMsg);
                if (callback != null)
                    callback.invokeAndKeepAlive(json);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

    }
}
