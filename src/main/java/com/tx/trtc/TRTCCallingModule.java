/*
 * Bridges a Weex page to an audio/video calling stack, turning JSON options from JavaScript into
 * instant-messaging login and logout, call signaling, camera and remote-view control, snapshots,
 * and overlay or runtime permission requests. Nearly every method fetches the shared controller
 * with CallingFactory.getInstance on the page context and casts it to TRTCCallingController, so
 * call state lives there and not in this module: the current user, caller, inviting and room user
 * lists, group id, delegate callback and camera facing. Login must succeed first, since it
 * initializes the IM SDK once and registers the controller's signaling listener that incoming and
 * outgoing calls rely on. Results go back to JavaScript as JSON objects that usually carry type,
 * code and msg, with code 0 for success. Two requests finish later in Android callbacks: the
 * overlay request completes in onActivityResult and the permission request in
 * onRequestPermissionsResult, and the JS callbacks wait in fields until then.
 */
package com.tx.trtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tx.trtc.trtccalling.model.impl.base.TRTCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import im.bridge.core.CallConfig;
import im.bridge.core.LocalVideoBinder;
import im.bridge.core.TRTCModule;
import im.bridge.core.UserSigGenerator;
import trtc.calling.common.model.core.CallingFactory;
import trtc.calling.common.model.core.impl.ImInitListener;
import trtc.calling.common.model.core.impl.LoginListener;
import trtc.calling.common.model.core.impl.LogoutListener;
import trtc.calling.common.model.core.impl.TRTCCallingController;

/**
 * Weex module whose JS methods all run on the UI thread; it keeps only the overlay and permission
 * callbacks itself and leaves the rest to the controller.
 */
public class TRTCCallingModule extends WXSDKEngine.DestroyableModule {

    /**
     * Set by requestOverlay and read in onActivityResult; it holds only the latest caller, so a
     * second overlay request made before the first result replaces the first callback.
     */
    private JSCallback floatCallback;

    @JSMethod(uiThread = true)
    public void checkPermission() {
        // The page context must be an Activity, or this cast throws ClassCastException before any
        // permission check runs.
        Activity context = (Activity) mWXSDKInstance.getContext();
        UserSigGenerator.checkPermissions(context);
    }

    @JSMethod(uiThread = true)
    public void login(JSONObject options, JSCallback callback) {
        // A missing key leaves an empty string or 0, which the parameter check further down
        // rejects with code -1.
        String userId = "";
        if (options.containsKey("userId")) {
            userId = options.getString("userId");
        }
        String userSig = "";
        if (options.containsKey("userSig")) {
            userSig = options.getString("userSig");
        }
        int sdkAppId = 0;
        if (options.containsKey("sdkAppId")) {
            sdkAppId = options.getIntValue("sdkAppId");
        }
        String appKey = "";
        if (options.containsKey("sdkAppKey")) {
            appKey = options.getString("sdkAppKey");
        }

        // businessId and token are stored on the factory instance before any validation, so they
        // are kept even when this login is rejected.
        if (options.containsKey("businessId")) {
            CallingFactory.getInstance(mWXSDKInstance.getContext()).businessId = options.getIntValue("businessId");
        }
        if (options.containsKey("token")) {
            CallingFactory.getInstance(mWXSDKInstance.getContext()).token = options.getString("token");
        }

        // Without a userSig, one is generated from userId, sdkAppId and the app key; if that also
        // comes out empty, the login fails as invalid.
        if (TextUtils.isEmpty(userSig)) {
            userSig = UserSigGenerator.generate(userId, sdkAppId, appKey);
        }

        // Both branches send {msg, code, type:"login"}, with code 0 and an empty msg on success; a
        // null callback is tolerated.
        CallingFactory.LoginCallback loginCallback = new CallingFactory.LoginCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                JSONObject res = new JSONObject();
                res.put("msg", errMsg);
                res.put("code", errCode);
                res.put("type", "login");
                if (callback != null) {
                    callback.invoke(res);
                }
            }

            @Override
            public void onSuccess() {
                JSONObject res = new JSONObject();
                res.put("msg", "");
                res.put("code", 0);
                res.put("type", "login");
                if (callback != null) {
                    callback.invoke(res);
                }
            }
        };
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        TRTCLogger.i("TRTCCallingImpl",
                "start login, sdkAppId:" + sdkAppId + " userId:" + userId + " sign is empty:"
                + TextUtils.isEmpty(userSig));
        // All three values are required: for example, sdkAppId 0 or an empty userId skips
        // initialization and signaling setup and ends in onError(-1).
        if (sdkAppId != 0 && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userSig)) {
            controller.sdkAppId = sdkAppId;
            // The IM SDK is initialized at most once per successful init; the flag takes initSDK's
            // return value, so a failed init is tried again at the next valid login.
            if (!controller.isImInitialized) {
                V2TIMSDKConfig config = new V2TIMSDKConfig();
                config.setLogLevel(3);
                controller.isImInitialized = V2TIMManager.getInstance()
                        .initSDK(controller.context.getApplicationContext(), controller.sdkAppId, config,
                        new ImInitListener(controller));
            }
            // The signaling listener is added on every valid login, removed first so that it is
            // never added twice; destroy() removes it.
            V2TIMManager.getSignalingManager().removeSignalingListener(controller.signalingListener);
            V2TIMManager.getSignalingManager().addSignalingListener(controller.signalingListener);
            String loginUser = V2TIMManager.getInstance().getLoginUser();
            // When IM is already logged in as this same user, the network login is skipped, the
            // controller's user fields are refreshed, success is reported and only then afterLogin
            // runs; a different or absent user goes through the full asynchronous login.
            if (loginUser != null && loginUser.equals(userId)) {
                TRTCLogger.d("TRTCCallingImpl", "IM already login user\uff1a" + loginUser);
                controller.curUserId = loginUser;
                controller.curUserSig = userSig;
                loginCallback.onSuccess();
                controller.afterLogin();
                return;
            }
            V2TIMManager.getInstance().login(userId, userSig, new LoginListener(controller, loginCallback, userId, userSig));
            return;
        }
        TRTCLogger.e("TRTCCallingImpl", "start login fail. params invalid.");
        loginCallback.onError(-1, "login fail, params is invalid.");
    }

    @JSMethod(uiThread = true)
    public void logout(JSCallback callback) {
        CallingFactory.LoginCallback logoutCallback = new CallingFactory.LoginCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                JSONObject res = new JSONObject();
                res.put("msg", errMsg);
                res.put("code", errCode);
                res.put("type", "logout");
                if (callback != null) {
                    callback.invoke(res);
                }
            }

            @Override
            public void onSuccess() {
                JSONObject res = new JSONObject();
                res.put("msg", "");
                res.put("code", 0);
                res.put("type", "logout");
                if (callback != null) {
                    callback.invoke(res);
                }
            }
        };
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        V2TIMManager.getInstance().logout(new LogoutListener(controller, logoutCallback));
        controller.stopCall();
        controller.exitRoom();
        controller.sessionId = "";
        controller.sessionData = "";
    }


    @JSMethod(uiThread = true)
    public void addDelegate(JSCallback call, JSCallback callback) {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).delegateCallback = call;
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("type", "addDelegate");
            res.put("code", 0);
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void removeDelegate(JSCallback callback) {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).delegateCallback = null;
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("type", "removeDelegate");
            res.put("code", 0);

            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void init(JSCallback callback) {
        Activity context = (Activity) mWXSDKInstance.getContext();
        UserSigGenerator.checkPermissions(context);

        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("type", "init");
            res.put("code", 0);

            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void removeCallback(JSCallback callback) {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).delegateCallback = null;
    }

    @JSMethod(uiThread = true)
    public void call(JSONObject options) {
        List<String> userIds = new ArrayList<>();
        if (options.containsKey("userId")) {
            userIds.add(options.getString("userId"));
        }

        // roomId is reset to 0 first, so a room id left over from an earlier call is not reused
        // when the option is absent.
        CallConfig.getInstance().roomId = 0;
        if (options.containsKey("roomId")) {
            CallConfig.getInstance().roomId = options.getInteger("roomId");
        }

        int type = 0;
        if (options.containsKey("type")) {
            type = options.getIntValue("type");
        }
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        TRTCLogger.i("TRTCCallingImpl", "start single call " + Arrays.toString(userIds.toArray()) + ", type " + type);
        // With no userId the method returns without calling and without any reply to JavaScript.
        if (userIds.isEmpty()) {
            return;
        }
        controller.internalCall(userIds, type, "");
    }

    @JSMethod(uiThread = true)
    public void groupCall(JSONObject options) {
        JSONArray groupUserIds = new JSONArray();
        if (options.containsKey("userIdList")) {
            groupUserIds = options.getJSONArray("userIdList");
        }
        List userIds = new ArrayList<>();
        for (Object item : groupUserIds) {
            userIds.add(item);
        }

        int type = 0;
        if (options.containsKey("type")) {
            type = options.getIntValue("type");
        }

        String groupId = "";
        if (options.containsKey("groupId")) {
            groupId = options.getString("groupId");
        }
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        // An empty or missing userIdList ends the method silently, with no call and no reply.
        if (userIds.size() == 0) {
            return;
        }
        controller.internalCall(userIds, type, groupId);
    }

    @JSMethod(uiThread = true)
    public void accept() {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).accept();
    }

    @JSMethod(uiThread = true)
    public void reject() {
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        controller.sendModel(controller.callerId, TRTCCallingController.ACTION_REJECT);
        controller.stopCall();
    }

    @JSMethod(uiThread = true)
    public void hangup() {
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        // A hangup while not yet on a call, such as during ringing, is handled exactly like
        // reject.
        if (!controller.isOnCalling) {
            controller.sendModel(controller.callerId, TRTCCallingController.ACTION_REJECT);
            controller.stopCall();
            return;
        }
        if (!TextUtils.isEmpty(controller.groupId)) {
            TRTCLogger.d("TRTCCallingImpl", "groupHangup");
            // The group hangup is only sent when every room user is still in the inviting list
            boolean hasOtherUser = false;
            // Empty ids are skipped; for example, room users [a, b] with inviting [b] finds a
            // outside the invitees, so no group cancel is sent, while room users [b] with inviting
            // [b] sends it.
            for (String userId : controller.roomUserIds) {
                if (!TextUtils.isEmpty(userId) && !controller.invitingUserIds.contains(userId)) {
                    hasOtherUser = true;
                    break;
                }
            }
            if (!hasOtherUser) {
                controller.sendGroupModel("", TRTCCallingController.ACTION_CANCEL, null, null);
            }
            // In a group call the local call stops and the room is left whether or not the cancel
            // was sent.
            controller.stopCall();
            controller.exitRoom();
            return;
        }
        TRTCLogger.d("TRTCCallingImpl", "singleHangup");
        // A single-call hangup sends a cancel to every user still in the inviting list, then stops
        // the call and leaves the room.
        for (String userId : controller.invitingUserIds) {
            controller.sendModel(userId, TRTCCallingController.ACTION_CANCEL);
        }
        controller.stopCall();
        controller.exitRoom();
    }

    @JSMethod(uiThread = true)
    public void openCamera(Boolean isFrontCamera, String userId) {
        TRTCModule.getInstance(mWXSDKInstance.getContext()).bindVideoView(mWXSDKInstance, userId, new LocalVideoBinder() {
            @Override
            public void onViewReady(TXCloudVideoView videoView) {
                TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
                boolean frontCamera = isFrontCamera;
                // With no view, nothing is started and the stored camera facing stays unchanged.
                if (videoView == null) {
                    return;
                }
                controller.isFrontCamera = frontCamera;
                controller.trtcCloud.startLocalPreview(frontCamera, videoView);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void setHandsFree(boolean isHandsFree) {
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        // true routes audio to the speaker, false to the earpiece.
        controller.trtcCloud.setAudioRoute(isHandsFree ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    @JSMethod(uiThread = true)
    public void setMicMute(boolean mute) {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).trtcCloud.muteLocalAudio(mute);
    }

    @JSMethod(uiThread = true)
    public void closeCamera() {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).trtcCloud.stopLocalPreview();
    }

    @JSMethod(uiThread = true)
    public void destroy(JSCallback callback) {
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        V2TIMManager.getSignalingManager().removeSignalingListener(controller.signalingListener);
        controller.trtcCloud.stopLocalPreview();
        controller.trtcCloud.stopLocalAudio();
        controller.trtcCloud.exitRoom();
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("type", "destroy");
            res.put("code", 0);

            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void startRemoteView(String userId, String imgSrc) {
        TRTCModule.getInstance(mWXSDKInstance.getContext()).bindVideoView(mWXSDKInstance, imgSrc, new LocalVideoBinder() {
            @Override
            public void onViewReady(TXCloudVideoView videoView) {
                TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
                if (videoView == null) {
                    return;
                }
                controller.trtcCloud.startRemoteView(userId, videoView);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void stopRemoteView(String userId) {
        ((TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext())).trtcCloud.stopRemoteView(userId);
    }

    @JSMethod(uiThread = true)
    public void switchCamera(boolean isFrontCamera) {
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        // The SDK's switchCamera only toggles, so the call is skipped when the stored facing
        // already matches; otherwise the facing is toggled and the new value recorded.
        if (controller.isFrontCamera == isFrontCamera) {
            return;
        }
        controller.isFrontCamera = isFrontCamera;
        controller.trtcCloud.switchCamera();
    }

    @JSMethod(uiThread = true)
    public void screenOn(JSCallback callback) {
        TRTCCallingController controller = (TRTCCallingController) CallingFactory.getInstance(mWXSDKInstance.getContext());
        Context context = mWXSDKInstance.getContext();
        Intent intent = new Intent(context, TRTC.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
        controller.screenCallback = callback;
    }

    @JSMethod(uiThread = true)
    public void screenOff(JSCallback callback) {
        CallingFactory.getInstance(mWXSDKInstance.getContext());
        for (String key : TRTCCallingController.activityMap.keySet()) {
            TRTCCallingController.activityMap.get(key).finish();
        }

        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("type", "screenOff");
        if (callback != null) {
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void snapshotVideo(JSONObject options, JSCallback outCallback) {
        // userId - 指定截图的视频来源，若使用 null 则代表本地视频
        // type - 指定截图的是视频流还是辅流
        String userId = null;
        if (options.containsKey("userId")) {
            userId = options.getString("userId");
        }

        int type = 0;
        if (options.containsKey("type")) {
            type = options.getIntValue("type");
        }

        TRTCCloud trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
        trtcCloud.snapshotVideo(userId, type, new TRTCCloudListener.TRTCSnapshotListener() {
            @Override
            public void onSnapshotComplete(Bitmap bitmap) {
                if (bitmap != null) {
                    saveAndSharePic(mWXSDKInstance.getContext(), bitmap, outCallback);
                } else {
                    JSONObject res = new JSONObject();
                    res.put("msg", "截图失败");

                    outCallback.invokeAndKeepAlive(res);
                }
            }
        });
    }

    /**
     * Writes the bitmap on a background thread as a PNG named with a random UUID in the app's
     * external files directory; if that directory is null, the callback is never invoked.
     */
    private void saveAndSharePic(Context ctx, Bitmap bitmap, JSCallback callback) {
        AsyncTask.execute(() -> {
            String prefix = UUID.randomUUID().toString();
            File dir = ctx.getExternalFilesDir(null);
            if (dir != null) {
                String path = dir + File.separator + prefix + ".png";
                File file = new File(path);
                FileOutputStream outStream = null;
                try {
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    outStream = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect; the compress
                    // result is not checked here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (outStream != null) {
                            outStream.flush();
                            outStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject res;
                // Success is judged only by a non-empty file existing after the write, so an
                // IOException that leaves a partial or empty file still reports the matching
                // outcome.
                if (file.exists() && file.length() > 0) {
                    res = new JSONObject();
                    res.put("msg", "截图成功");
                    res.put("path", file.getAbsolutePath());
                } else {
                    res = new JSONObject();
                    res.put("msg", "截图失败");
                }

                callback.invokeAndKeepAlive(res);
            }
        });
    }

    /**
     * Set by requestPermission and read in onRequestPermissionsResult; like floatCallback, a later
     * request replaces it.
     */
    public JSCallback permissionCallback;
    /**
     * Request code for the overlay settings screen, matched in onActivityResult to tell that
     * result apart from others.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    @JSMethod(uiThread = true)
    public void requestOverlay(JSCallback callback) {
        floatCallback = callback;
        if (!Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
            Uri uri = Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName());
            Intent localIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);

            Activity context = (Activity) mWXSDKInstance.getContext();
            context.startActivityForResult(localIntent, OVERLAY_PERMISSION_REQ_CODE);
        } else {
            JSONObject res = new JSONObject();
            res.put("type", "requestOverlay");
            res.put("code", 0);

            floatCallback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void requestPermission(JSONObject options, JSCallback callback) {
        permissionCallback = callback;

        JSONArray perms = new JSONArray();
        if (options.containsKey("permission")) {
            perms = options.getJSONArray("permission");
        }
        List<String> permList = new ArrayList<>();
        for (Object item : perms) {
            permList.add((String) item);
        }
        String[] array = new String[permList.size()];
        Activity context = (Activity) mWXSDKInstance.getContext();
        ActivityCompat.requestPermissions(context, permList.toArray(array), 123);
    }


    @JSMethod(uiThread = true)
    public void setRemoteRenderParams(JSONObject options) {
        // rotation - 画面渲染参数，视频旋转角度
        // fillMode - 画面渲染参数，填充模式
        // mirrorType - 画面渲染参数，镜像(左右互换)模式
        // userId - 指定要设置远端画面的用户 ID
        // streamType - 指定要设置的视频流是主路画面还是辅路画面
        int rotation = 0;
        if (options.containsKey("rotation")) {
            rotation = options.getIntValue("rotation");
        }

        int fillMode = 0;
        if (options.containsKey("fillMode")) {
            fillMode = options.getIntValue("fillMode");
        }

        int mirrorType = 0;
        if (options.containsKey("mirrorType")) {
            mirrorType = options.getIntValue("mirrorType");
        }

        String userId = null;
        if (options.containsKey("userId")) {
            userId = options.getString("userId");
        }

        int streamType = 0;
        if (options.containsKey("streamType")) {
            streamType = options.getIntValue("streamType");
        }

        TRTCCloudDef.TRTCRenderParams params = new TRTCCloudDef.TRTCRenderParams();
        params.rotation = rotation;
        params.fillMode = fillMode;
        params.mirrorType = mirrorType;

        TRTCCloud trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
        trtcCloud.setRemoteRenderParams(userId, streamType, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (!Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
                if (floatCallback != null) {
                    JSONObject res = new JSONObject();
                    res.put("type", "requestOverlay");
                    res.put("code", -1);

                    floatCallback.invoke(res);
                }
            } else {
                if (floatCallback != null) {
                    JSONObject res = new JSONObject();
                    res.put("type", "requestOverlay");
                    res.put("code", 0);

                    floatCallback.invoke(res);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        JSONObject res = new JSONObject();
        // Results for other request codes still reach permissionCallback, but as an empty object
        // with no "granted" key.
        if (requestCode == 123) {
            List<JSONObject> result = new ArrayList<>();
            // The loop relies on Android's contract that permissions and grantResults have the
            // same length.
            for (int i = 0; i < permissions.length; i++) {
                JSONObject perm = new JSONObject();
                perm.put("permission", permissions[i]);
                perm.put("grantResult", grantResults[i]);

                result.add(perm);
            }

            res.put("granted", result);
        }
        // invokeAndKeepAlive keeps the callback usable, so later permission results reach it too.
        if (permissionCallback != null) {
            permissionCallback.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void destroy() {

    }

}
