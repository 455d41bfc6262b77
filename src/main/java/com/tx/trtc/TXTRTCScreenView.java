/*
 * Drives screen sharing through the shared TRTCModule as a Weex component. Room parameters come
 * from props or from the startScreen options. startScreen asks, in order, for microphone, camera
 * and overlay permission. Each prompt ends the call, and onRequestPermissionsResult or
 * onActivityResult picks the flow back up. Once the permissions allow, an optional floating camera
 * window is shown, then startScreenCapture joins the room and starts capture with the stored
 * encoder settings. stopScreen leaves the room, destroys the shared TRTCCloud instance, stops
 * capture and releases the floating camera.
 */
package com.tx.trtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import im.bridge.core.FloatingCameraView;
import im.bridge.core.TRTCModule;

public class TXTRTCScreenView extends WXComponent<TXCloudVideoView> {
    /**
     * Options from the last startScreen call, kept so the permission callback can read "camera"
     * again after the prompt returns.
     */
    public JSONObject mOptions;
    /**
     * Stored by startScreen but not called in the shown flow; room events go out as "statechange"
     * events instead.
     */
    private JSCallback mCallback;

    /**
     * Request code for the overlay settings screen; onActivityResult matches it to resume the
     * start.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    private static int REQUEST_PERMISSION_CODE = 1;
    /**
     * Camera and audio requests use distinct codes, so onRequestPermissionsResult can tell which
     * step to continue.
     */
    private static final int RESULT_CODE_STARTCAMERA = 1;
    private static final int RESULT_CODE_STARTAUDIO = 2;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Integer _appId = 0; //应用的appId
    private String _appKey;
    private String _userSig = "";
    private Integer _roomId = 0; // 房间号
    private String _userId = ""; // 用户ID
    private Integer _role = TRTCCloudDef.TRTCRoleAnchor; // 用户角色，默认：20
    private Integer _scene = 0; // 选填，默认:0
    private String _streamId = "";
    private String _privateMapKey = "";

    /**
     * Together with _resMode, _videoFps, _enableAdjustRes and _videoBitrate, these are copied into
     * the encoder parameters on each startScreenCapture.
     */
    private Integer _videoResolution = 108; // 视频分辨率 选填，默认：108
    private Integer _videoBitrate = 550;//视频预期码率 选填，默认：550
    private Integer _videoFps = 15; //视频帧率 选填，默认：15
    private Integer _resMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT; //分辨率方向 选填，默认：1
    private boolean _enableAdjustRes = false; //是否允许动态调整分辨率，默认 false
    private Boolean _enableLocalAudio;
    private Boolean _mute;
    private boolean mInCamera = false;

    /**
     * Created together with the host view and shared by the show, hide and release steps in start,
     * stop, results and destroy.
     */
    private FloatingCameraView mFloatingCameraView;

    public TXTRTCScreenView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public TXTRTCScreenView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public TXCloudVideoView initComponentHostView(Context context) {
        //初始化悬浮窗
        mFloatingCameraView = new FloatingCameraView(context);
        return new TXCloudVideoView(context);
    }

    @JSMethod(uiThread = true)
    public void startScreen(JSONObject options, JSCallback callback) {
        // Keys given here overwrite values set earlier through props. Keys left out keep the
        // earlier values.
        mOptions = options;
        mCallback = callback;
        int audio = 0;
        if (options.containsKey("audio")) {
            audio = options.getInteger("audio");
        }
        int camera = 0;
        if (options.containsKey("camera")) {
            camera = options.getInteger("camera");
        }
        if (options.containsKey("appId")) {
            _appId = options.getInteger("appId");
        }
        if (options.containsKey("appKey")) {
            _appKey = options.getString("appKey");
        }

        //进入房间参数
        if (options.containsKey("roomId")) {
            _roomId = options.getInteger("roomId");
        }
        if (options.containsKey("userId")) {
            _userId = options.getString("userId");
        }
        if (options.containsKey("role")) {
            _role = options.getInteger("role");
        }
        if (options.containsKey("scene")) {
            _scene = options.getInteger("scene");
        }

        // When the microphone permission is missing, the prompt ends this call. The
        // RESULT_CODE_STARTAUDIO branch then continues, including the camera step.
        if (audio == 1) {
            boolean result = requestAudio();
            if (!result) {
                return;
            }
            TRTCModule.getInstance(getContext()).trtcCloud.startLocalAudio();
        } else {
            // With audio not requested, local audio is stopped even if an earlier call had started
            // it.
            TRTCModule.getInstance(getContext()).trtcCloud.stopLocalAudio();
        }
        if (camera == 1) {
            // A missing camera permission defers to the RESULT_CODE_STARTCAMERA branch; a missing
            // overlay permission defers to onActivityResult. Either way capture is not started
            // here.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA},
                        RESULT_CODE_STARTCAMERA);
                return;
            }
            boolean result = requestDrawOverLays();
            if (!result) {
                return;
            }
            // A window that is already visible is left as it is. If show() fails, the method
            // returns and capture does not start.
            if (!mFloatingCameraView.isShown()) {
                boolean show = mFloatingCameraView.show();
                if (!show) {
                    return;
                }//摄像头显示
                mInCamera = !mInCamera;
            }
        }
        startScreenCapture();
    }

    public void startScreenCapture() {
        // The room is joined before capture starts. Room events from enterRoom are forwarded as
        // "statechange".
        joinRoom();
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolution = _videoResolution;
        encParam.videoResolutionMode = _resMode;//分辨率方向
        encParam.videoFps = _videoFps;
        encParam.enableAdjustRes = _enableAdjustRes;
        encParam.videoBitrate = _videoBitrate;
        // Screen share parameters are left at their constructor defaults.
        TRTCCloudDef.TRTCScreenShareParams screenShareParams = new TRTCCloudDef.TRTCScreenShareParams();
        TRTCModule.getInstance(getContext()).trtcCloud.startScreenCapture(encParam, screenShareParams);
    }

    @JSMethod(uiThread = true)
    public void stopScreen() {
        // leaveRoom exits through TRTCModule and then destroys the shared TRTCCloud instance.
        leaveRoom();
        TRTCModule.getInstance(getContext()).trtcCloud.stopScreenCapture();//停止屏幕分享
        mFloatingCameraView.hide();
        if (mFloatingCameraView.camera != null) {
            mFloatingCameraView.camera.release();
            // Clearing the reference keeps onActivityDestroy from releasing the same camera a
            // second time.
            mFloatingCameraView.camera = null;
        }
    }

    @WXComponentProp(name = "appId")
    public void setAppId(Integer appId) {
        this._appId = appId;
    }

    @WXComponentProp(name = "appKey")
    public void setAppKey(String appKey) {
        this._appKey = appKey;
    }

    @WXComponentProp(name = "roomId")
    public void setRoomId(Integer roomId) {
        this._roomId = roomId;
    }

    @WXComponentProp(name = "userId")
    public void setUserId(String userId) {
        this._userId = userId;
    }

    @WXComponentProp(name = "role")
    public void setRole(Integer role) {
        this._role = role;
    }

    @WXComponentProp(name = "scene")
    public void setScene(Integer scene) {
        this._scene = scene;
    }

    @WXComponentProp(name = "privateMapKey")
    public void setPrivateMapKey(String privateMapKey) {
        this._privateMapKey = privateMapKey;
    }

    @WXComponentProp(name = "videoResolution")
    public void setVideoResolution(Integer videoResolution) {
        this._videoResolution = videoResolution;
    }

    @WXComponentProp(name = "videoBitrate")
    public void setVideoBitrate(Integer videoBitrate) {
        this._videoBitrate = videoBitrate;
    }

    @WXComponentProp(name = "videoFps")
    public void setVideoFps(Integer videoFps) {
        this._videoFps = videoFps;
    }

    @WXComponentProp(name = "resMode")
    public void setResMode(Integer resMode) {
        this._resMode = resMode;
    }

    public void leaveRoom() {
        TRTCModule.getInstance(getContext()).exitRoom();
        TRTCCloud.destroySharedInstance();
    }

    public void joinRoom() {
        // The two fields never set in the shown code, userSig and streamId, are sent with their
        // defaults.
        JSONObject options = new JSONObject();
        options.put("appId", _appId);
        options.put("appKey", _appKey);
        options.put("userId", _userId);
        options.put("userSig", _userSig);
        options.put("roomId", _roomId);
        options.put("privateMapKey", _privateMapKey);
        options.put("role", _role);
        options.put("streamId", _streamId);
        options.put("scene", _scene);
        TRTCModule.getInstance(getContext()).enterRoom(
                options, new JSCallback() {
                    @Override
                    public void invoke(Object data) {
                        JSONObject m = new JSONObject();
                        m.put("detail", data);
                        fireEvent("statechange", m);
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        JSONObject m = new JSONObject();
                        m.put("detail", data);
                        fireEvent("statechange", m);
                    }
                }
        );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // Only a result that carries the overlay request code is handled here. The camera
            // window is shown when both overlay and camera permission are now present. Otherwise
            // capture still starts, just without the window, unless show() fails.
            if (Settings.canDrawOverlays(getContext())
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                boolean show = mFloatingCameraView.show();
                if (!show) {
                    return;
                }//摄像头显示
                mInCamera = !mInCamera;
            }
            startScreenCapture();
        }
    }


    /**
     * Needs the component context to be an Activity, because of the cast. A false return means a
     * prompt is pending, and the caller must stop and wait for onRequestPermissionsResult.
     */
    public boolean requestAudio() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO},
                    RESULT_CODE_STARTAUDIO);
            return false;
        }
        return true;
    }

    public boolean requestDrawOverLays() {
        if (!Settings.canDrawOverlays(getContext())) { // 没有悬浮窗权限,去开启悬浮窗权限
            // Opens the system overlay settings for this app's package. The outcome comes back
            // through onActivityResult, not through the return value.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            ((Activity) getContext()).startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mFloatingCameraView != null) {
            if (mFloatingCameraView.isShown()) {
                mFloatingCameraView.hide();
            }
            if (mFloatingCameraView.camera != null) {
                mFloatingCameraView.camera.release();
            }
            try {
                mFloatingCameraView.context.unregisterReceiver(mFloatingCameraView.receiver);
            } catch (Exception e) {//防止未注册导致异常
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both branches finish by calling startScreenCapture. The only exceptions are a pending
        // camera or overlay prompt and a failed show(), which break without capturing.
        switch (requestCode) {
            case RESULT_CODE_STARTAUDIO:
                // A denied microphone just leaves local audio off; the camera and capture steps
                // still run.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TRTCModule.getInstance(getContext()).trtcCloud.startLocalAudio();
                }
                boolean camera = false;
                if (mOptions.containsKey("camera")) {
                    camera = mOptions.getInteger("camera") == 1;
                }
                // With a camera requested but not yet granted, the request is handed on to the
                // RESULT_CODE_STARTCAMERA case below through a new prompt.
                if (camera) {
                    //摄像头权限
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA},
                                RESULT_CODE_STARTCAMERA);
                        break;
                    } else {
                        boolean result = requestDrawOverLays();
                        if (!result) {
                            break;
                        }
                        boolean show = mFloatingCameraView.show();
                        if (!show) {
                            break;
                        }//摄像头显示
                        mInCamera = !mInCamera;
                        startScreenCapture();
                        break;
                    }
                }
                //不需要摄像头时悬浮窗不显示
                startScreenCapture();
                break;
            case RESULT_CODE_STARTCAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean result = requestDrawOverLays();
                    if (!result) {
                        break;
                    }
                    boolean show = mFloatingCameraView.show();
                    if (!show) {
                        break;
                    }//摄像头显示
                    mInCamera = !mInCamera;
                    startScreenCapture();
                    break;
                }
                // A denied camera still starts screen capture, only without the floating camera
                // window.
                startScreenCapture();
                break;
        }
    }
}
