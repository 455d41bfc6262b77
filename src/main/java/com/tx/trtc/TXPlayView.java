/*
 * Exposes a Tencent TRTC video session to Weex pages as a native component whose host view is a
 * TXCloudVideoView. Page properties write into the fields below; the encoder, beauty, mirror,
 * audio and remote-view properties also push their new values straight to the SDK. JS methods
 * enter and leave rooms, drive the camera, background music and audio effects. Nearly every call
 * goes through the shared TRTCModule singleton and its trtcCloud, so session state lives there as
 * much as here. Camera and microphone permission requests are coordinated through static flags on
 * TRTCModule so that one dialog opens at a time and each result handler chains to the other
 * permission.
 */
package com.tx.trtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.tencent.trtc.TRTCCloudListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import im.bridge.core.TRTCModule;
import im.bridge.core.BgmListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room fields hold the last value from a property or from enterRoom and are reused by joinRoom and
 * by the mixing layout, so values set earlier persist between calls.
 */
public class TXPlayView extends WXComponent<TXCloudVideoView> {
    //启动采集和渲染
    private static final int RESULT_CODE_STARTCAMERA = 1;
    // 启动音频
    private static final int RESULT_CODE_STARTAUDIO = 2;
    /**
     * Room fields start with these defaults and are overwritten by the matching page property or
     * enterRoom key; joinRoom sends them as they stand.
     */
    private Integer _appId = 0;
    private String _appKey;
    private String _userSig =  "";
    private Integer _roomId = 0;
    private String _userId =  "";
    private Integer _role = TRTCCloudDef.TRTCRoleAnchor;
    private String _streamId =  "";

    /**
     * Encoder defaults used until the matching property or enterRoom key arrives; every encoder
     * setter sends all four together, so the untouched ones keep these values. _videoResolution
     * also picks the row of the mixing table in updateCloudMixtureParams.
     */
    private Integer _videoResolution = 108;
    private Integer _videoBitrate = 550;
    private Integer _videoFps = 15;
    private Integer _resMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;

    private Boolean _enableLocalPreview;
    /**
     * True while a statechange listener is registered, kept by addEvent and removeEvent.
     */
    private boolean _statuschange;
    private Integer _scene = 0;
    private Boolean _mirror;
    /**
     * The style and three levels are always sent to the SDK together by each beauty setter.
     */
    private Integer _beatyStyle = 0;
    private Integer _beauty = 0;
    private Integer _whiteness = 0;
    private Integer _ruddiness = 0;
    private String _filterFile;
    private String _remoteSubStreamUserId;
    /**
     * Starts at 0 so setRemoteSubStreamUserId can apply a fill mode even when remoteSubStreamModel
     * was never set.
     */
    private Integer _remoteSubStreamModel = 0;

    private Boolean _enableLocalAudio;
    private String _cloudMixtures;
    /**
     * _bizId and _txAppId fill the transcoding config; _videoX, _videoY, _videoWidth and
     * _videoHeight place the local user's picture in the mix, where zero or negative means offset
     * 0 and the table size.
     */
    private int _bizId;
    private int _txAppId;
    private String _remoteUserId;
    private int _videoX;
    private int _videoY;
    private int _videoWidth;
    private int _videoHeight;
    private String _privateMapKey = "";
    private Integer _volumeEvaluation = 0;

    private TRTCCloudListener mTRTCListener;

    public TXPlayView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public TXPlayView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }
    @Override
    public void addEvent(String event){
        super.addEvent(event);
        if (event.equals("statechange")){
            this._statuschange = true;
        }
    }

    @Override
    public void removeEvent(String event){
        super.removeEvent(event);
        if (event.equals("statechange")){
            this._statuschange = false;
        }
    }

    @Override
    public TXCloudVideoView initComponentHostView(@NonNull Context context) {
        return new TXCloudVideoView(context);
    }

    /**
     * Each key in param overrides the stored field only when present, so properties set earlier
     * fill the gaps; e.g. param {roomId: 9} sends roomId 9 with the userId set by property. The
     * callback is handed to TRTCModule unchanged.
     */
    @JSMethod(uiThread = true)
    public  void enterRoom(com.alibaba.fastjson.JSONObject param, JSCallback callback){
        com.alibaba.fastjson.JSONObject roomParam = new com.alibaba.fastjson.JSONObject();
        if (param.containsKey("appId")){
            _appId=param.getInteger("appId");
        }
        roomParam.put("appId",_appId);
        if (param.containsKey("appKey")){
            _appKey=param.getString("appKey");
        }
        roomParam.put("appKey",_appKey);
        if (param.containsKey("userId")){
            _userId=param.getString("userId");
        }
        roomParam.put("userId",_userId);
        if (param.containsKey("userSig")){
            _userSig=param.getString("userSig");
        }
        roomParam.put("userSig",_userSig);
        if (param.containsKey("roomId")){
            _roomId=param.getInteger("roomId");
        }
        roomParam.put("roomId",_roomId);
        if (param.containsKey("privateMapKey")){
            _privateMapKey=param.getString("privateMapKey");
        }
        roomParam.put("privateMapKey",_privateMapKey);
        if (param.containsKey("role")){
            _role=param.getInteger("role");
        }
        roomParam.put("role",_role);
        if (param.containsKey("streamId")){
            _streamId=param.getString("streamId");
        }
        roomParam.put("streamId",_streamId);
        if (param.containsKey("scene")){
            _scene=param.getInteger("scene");
        }
        roomParam.put("scene",_scene);
        if (param.containsKey("videoResolution")){
            _videoResolution=param.getInteger("videoResolution");

        }
        if (param.containsKey("videoFps")){
            _videoFps=param.getInteger("videoFps");
        }
        if (param.containsKey("videoBitrate")){
            _videoBitrate=param.getInteger("videoBitrate");
        }
        if (param.containsKey("resMode")){
            _resMode=param.getInteger("resMode");
        }
        // Sent to the shared TRTCCloud before the module enters the room, so the stream starts
        // with these encoder values.
        TRTCCloudDef.TRTCVideoEncParam videoParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoParam.videoResolution =_videoResolution;
        videoParam.videoFps=_videoFps;
        videoParam.videoBitrate=_videoBitrate;
        videoParam.videoResolutionMode=_resMode;
        TRTCCloud.sharedInstance(getContext()).setVideoEncoderParam(videoParam);
        TRTCModule.getInstance(getContext()).enterRoom(roomParam, callback);
    }
    /**
     * Enters with the stored fields only, without an encoder update, and turns every module
     * callback, single or kept alive, into a statechange event carrying the result under detail.
     */
    @JSMethod(uiThread = true)
    public void joinRoom() {


        com.alibaba.fastjson.JSONObject roomParam = new com.alibaba.fastjson.JSONObject();
        roomParam.put("appId",_appId);
        roomParam.put("appKey",_appKey);
        roomParam.put("userId",_userId);
        roomParam.put("userSig",_userSig);
        roomParam.put("roomId",_roomId);
        roomParam.put("privateMapKey",_privateMapKey);
        roomParam.put("role",_role);
        roomParam.put("streamId",_streamId);
        roomParam.put("scene",_scene);
        TRTCModule.getInstance(getContext()).enterRoom(roomParam, new JSCallback() {
            @Override
            public void invoke(Object o) {
                com.alibaba.fastjson.JSONObject event = new com.alibaba.fastjson.JSONObject();
                event.put("detail",o);
                fireEvent("statechange", event);
            }

            @Override
            public void invokeAndKeepAlive(Object o) {
                com.alibaba.fastjson.JSONObject event = new com.alibaba.fastjson.JSONObject();
                event.put("detail",o);
                fireEvent("statechange", event);
            }
        });

    }
    /**
     * The room is left through the module before the shared SDK instance is destroyed; a later
     * sharedInstance call builds a new instance.
     */
    @JSMethod(uiThread = true)
    public  void leaveRoom() {

        TRTCModule.getInstance(getContext()).exitRoom();
        TRTCCloud.destroySharedInstance();

    }
    /**
     * Continues the flow started by startLocalPreview and requestAudio. Each result marks its
     * permission answered, starts the granted device, then asks for the other permission if it was
     * wanted and is still pending, so a page enabling both sees two dialogs in turn. The cast to
     * Activity needs the instance context to be an Activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 开启推流功能并开始渲染
            case RESULT_CODE_STARTCAMERA:
                // Set whether granted or denied, so the audio handler never asks for the camera
                // again.
                TRTCModule.cameraAnswered=true;
                // On denial the else branch still chains to the microphone request, so refusing
                // one device does not block the other.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the view stored by startLocalPreview while it waited; if none was
                    // stored, no preview is started here.
                    TXCloudVideoView videoView = TRTCModule.getInstance(getContext()).localVideoView;
                    if (null != videoView){
                        TRTCModule.getInstance(getContext()).trtcCloud.startLocalPreview(true, videoView);
                    }
                    // Asks for the microphone only if requestAudio ran, the microphone is still
                    // missing, and no microphone result has been handled yet.
                    if(TRTCModule.audioWanted && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && !TRTCModule.audioAnswered ) {
                        String[] requested = new String[1];
                        requested[0] = Manifest.permission.RECORD_AUDIO;

                        // 开启音频请求
                        ActivityCompat.requestPermissions((Activity)getContext(), requested, RESULT_CODE_STARTAUDIO);
                        // The microphone result arrives later in this same method under
                        // RESULT_CODE_STARTAUDIO.
                        return;
                    }

                } else {
                    //校验是否已具有模块权限
                    if(TRTCModule.audioWanted && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && !TRTCModule.audioAnswered ) {
                        String[] requested = new String[1];
                        requested[0] = Manifest.permission.RECORD_AUDIO;

                        // 开启音频请求
                        ActivityCompat.requestPermissions((Activity)getContext(), requested, RESULT_CODE_STARTAUDIO);
                        return;
                    }

                }

                break;
            // 开启音频
            case RESULT_CODE_STARTAUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Capture starts only on a grant, but audioAnswered is set either way so the
                    // camera handler does not reopen this dialog.
                    TRTCModule.getInstance(getContext()).trtcCloud.startLocalAudio();
                }
                TRTCModule.audioAnswered=true;

                if (TRTCModule.cameraWanted) {
                    // Asks for the camera only if startLocalPreview ran and no camera result has
                    // been handled yet.
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !TRTCModule.cameraAnswered) {
                        String[] requested = new String[1];
                        requested[0] = Manifest.permission.CAMERA;
                        // Nothing starts the preview here; a granted camera is handled when its
                        // own result reaches the case above, which reads
                        // TRTCModule.localVideoView.
                        ActivityCompat.requestPermissions((Activity)getContext(), requested, RESULT_CODE_STARTCAMERA);

                    }
                }

                break;
        }
    }
    /**
     * With the camera granted, preview starts at once on this view, true selecting the front
     * camera. Otherwise the view is kept in TRTCModule.localVideoView for the result handler. E.g.
     * enableLocalPreview and enableLocalAudio both true without grants: the first to run opens its
     * dialog, the second only records it is wanted, and the first result chains to the second.
     */
    @JSMethod(uiThread = true)
    public void startLocalPreview() {
        // Set before the permission check so a pending audio result can chain to the camera
        // request.
        TRTCModule.cameraWanted=true;
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            TRTCModule.getInstance(getContext()).trtcCloud.startLocalPreview(true, getHostView());
        }else{
            TRTCModule.localVideoView = getHostView();
            // dialogShown marks that startLocalPreview or requestAudio has already opened a
            // dialog. A second dialog is skipped, and the pending result handler chains to this
            // permission instead.
            if (TRTCModule.dialogShown) {
                return;
            }
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CAMERA;
            ActivityCompat.requestPermissions((Activity)getContext(), permissions, RESULT_CODE_STARTCAMERA);
            // Set here and in requestAudio; nothing in this class resets it, so once set, further
            // requests depend on the result handler to chain.
            TRTCModule.dialogShown=true;
        }
    }
    /**
     * These room setters only store the value; it takes effect at the next enterRoom or joinRoom.
     */
    @WXComponentProp(name = "appId")
    public void setAppId(Integer appId) {
        _appId = appId;
    }
    @WXComponentProp(name = "appKey")
    public void setAppKey(String appKey) {
        _appKey = appKey;
    }
    @WXComponentProp(name = "userId")
    public void setUserId(String userId) {
        _userId = userId;
    }
    @WXComponentProp(name = "userSig")
    public void setUserSig(String userSig) {
        _userSig = userSig;
    }
    @WXComponentProp(name = "roomId")
    public void setRoomId(Integer roomId) {
        _roomId = roomId;
    }
    @WXComponentProp(name = "role")
    public void setRole(Integer role) {
        _role = role;
    }

    @WXComponentProp(name = "privateMapKey")
    public void setPrivateMapKey (String privateKey) {
        _privateMapKey = privateKey;
    }

    @WXComponentProp(name = "streamId")
    public void setStreamId(String streamId) {
        _streamId = streamId;
    }
    /**
     * Geometry setters only store; updateCloudMixtureParams reads them, so they must be set before
     * cloudMixtures to shape the layout.
     */
    @WXComponentProp(name = "videoWidth")
    public void setVideoWidth(Integer videoWidth) {
        _videoWidth = videoWidth;
    }
    @WXComponentProp(name = "scene")
    public void setScene(Integer scene) {
        _scene = scene;
    }

    /**
     * Each encoder setter rebuilds the whole parameter set from the four fields, so one change
     * keeps the rest; e.g. videoFps 20 alone sends resolution 108, fps 20, bitrate 550 and the
     * portrait mode. A new resolution reaches the mixing table only at the next
     * updateCloudMixtureParams call.
     */
    @WXComponentProp(name = "videoResolution")
    public void setVideoResolution(Integer videoResolution) {

        _videoResolution = videoResolution;
        TRTCCloudDef.TRTCVideoEncParam videoParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoParam.videoResolution =_videoResolution;
        videoParam.videoFps=_videoFps;
        videoParam.videoBitrate=_videoBitrate;
        videoParam.videoResolutionMode=_resMode;
        TRTCCloud.sharedInstance(getContext()).setVideoEncoderParam(videoParam);
    }
    @WXComponentProp(name = "videoFps")
    public void setVideoFps(Integer videoFps) {
        _videoFps = videoFps;
        TRTCCloudDef.TRTCVideoEncParam videoParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoParam.videoResolution =_videoResolution;
        videoParam.videoFps=_videoFps;
        videoParam.videoBitrate=_videoBitrate;
        videoParam.videoResolutionMode=_resMode;
        TRTCCloud.sharedInstance(getContext()).setVideoEncoderParam(videoParam);
    }
    @WXComponentProp(name = "videoBitrate")
    public void setVideoBitrate(Integer videoBitrate) {
        _videoBitrate = videoBitrate;
        TRTCCloudDef.TRTCVideoEncParam videoParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoParam.videoResolution =_videoResolution;
        videoParam.videoFps=_videoFps;
        videoParam.videoBitrate=_videoBitrate;
        videoParam.videoResolutionMode=_resMode;
        TRTCCloud.sharedInstance(getContext()).setVideoEncoderParam(videoParam);
    }
    @WXComponentProp(name = "resMode")
    public void setResMode(Integer resMode) {
        _resMode = resMode;
        TRTCCloudDef.TRTCVideoEncParam videoParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoParam.videoResolution =_videoResolution;
        videoParam.videoFps=_videoFps;
        videoParam.videoBitrate=_videoBitrate;
        videoParam.videoResolutionMode=_resMode;
        TRTCCloud.sharedInstance(getContext()).setVideoEncoderParam(videoParam);
    }
    @WXComponentProp(name = "videoHeight")
    public void setVideoHeight(Integer videoHeight) {
        _videoHeight = videoHeight;
    }
    @WXComponentProp(name = "videoX")
    public void setVideoX (Integer videoX) {
        _videoX = videoX;
    }
    @WXComponentProp(name = "videoY")
    public void setVideoY (Integer videoY) {
        _videoY = videoY;
    }

    /**
     * True goes through the permission flow of startLocalPreview; false stops the preview at once.
     * A null value fails on unboxing.
     */
    @WXComponentProp(name = "enableLocalPreview")
    public void setEnableLocalPreview(Boolean enableLocalPreview) {
        _enableLocalPreview = enableLocalPreview;
        if (enableLocalPreview) {
            startLocalPreview();
        }else{
            stopLocalPreview();
        }
    }
    /**
     * Applies the mirror setting to the encoded stream through the module's trtcCloud.
     */
    @WXComponentProp(name = "mirror")
    public void setMirror(Boolean mirror) {
        _mirror = mirror;
        TRTCModule.getInstance(getContext()).trtcCloud.setVideoEncoderMirror(_mirror);
    }

    /**
     * Each beauty setter sends the style and all three levels, using the stored values for the
     * others; e.g. beauty 5 after beatyStyle 1 sends 1, 5, 0, 0.
     */
    @WXComponentProp(name = "beatyStyle")
    public void setBeatyStyle(Integer beatyStyle) {
        _beatyStyle = beatyStyle;
        TRTCModule.getInstance(getContext()).trtcCloud.setBeautyStyle(_beatyStyle,_beauty,_whiteness,_ruddiness);

    }
    @WXComponentProp(name = "beauty")
    public void setBeauty(Integer beauty) {
        _beauty = beauty;
        TRTCModule.getInstance(getContext()).trtcCloud.setBeautyStyle(_beatyStyle,_beauty,_whiteness,_ruddiness);
    }
    @WXComponentProp(name = "whiteness")
    public void setWhiteness(Integer whiteness) {
        _whiteness = whiteness;
        TRTCModule.getInstance(getContext()).trtcCloud.setBeautyStyle(_beatyStyle,_beauty,_whiteness,_ruddiness);
    }
    @WXComponentProp(name = "ruddiness")
    public void setRuddiness(Integer ruddiness) {
        _ruddiness = ruddiness;
        TRTCModule.getInstance(getContext()).trtcCloud.setBeautyStyle(_beatyStyle,_beauty,_whiteness,_ruddiness);
    }
    /**
     * Renders that user's sub stream in this component's view and applies the stored fill mode; a
     * null id only clears the field.
     */
    @WXComponentProp(name = "remoteSubStreamUserId")
    public void setRemoteSubStreamUserId(String remoteSubStreamUserId) {
        _remoteSubStreamUserId = remoteSubStreamUserId;
        if(_remoteSubStreamUserId !=null && _remoteSubStreamModel!=null){
            startRemoteSubStreamView(_remoteSubStreamUserId);
            TRTCModule.getInstance(getContext()).trtcCloud.setRemoteSubStreamViewFillMode(_remoteSubStreamUserId,_remoteSubStreamModel);
        }
    }
    /**
     * Applied at once to the stored sub stream user, and kept for the next
     * setRemoteSubStreamUserId.
     */
    @WXComponentProp(name = "remoteSubStreamModel")
    public void setRemoteSubStreamModel(Integer remoteSubStreamModel) {
        _remoteSubStreamModel = remoteSubStreamModel;
        TRTCModule.getInstance(getContext()).trtcCloud.setRemoteSubStreamViewFillMode(_remoteSubStreamUserId,_remoteSubStreamModel);
    }
    /**
     * True runs the microphone permission flow in requestAudio; false stops local audio capture
     * directly.
     */
    @WXComponentProp(name = "enableLocalAudio")
    public void setEnableLocalAudio(Boolean enableLocalAudio) {
        _enableLocalAudio = enableLocalAudio;
        if (enableLocalAudio) {
            requestAudio();
        }else{
            TRTCModule.getInstance(getContext()).trtcCloud.stopLocalAudio();
        }
    }
    /**
     * A null or empty id is ignored; otherwise that user's main stream renders into this view, the
     * same view used by the local preview.
     */
    @WXComponentProp(name = "remoteUserId")
    public void setRemoteUserId(String remoteUserId) {
        _remoteUserId = remoteUserId;
        if (remoteUserId!=null && remoteUserId.length()!=0){
            startRemoteView(_remoteUserId);
        }
    }

    /**
     * Loads the filter image from the app's assets by that name; try-with-resources closes the
     * stream, and an IOException such as a missing asset is only printed, leaving the current
     * filter in place.
     */
    @WXComponentProp(name = "filterFileName")
    public void setFilterFileName(String filterFileName) {
        _filterFile = filterFileName;
        AssetManager assetManager = getContext().getAssets();
        try (InputStream open = assetManager.open(filterFileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(open);
            TRTCModule.getInstance(getContext()).trtcCloud.getBeautyManager().setFilter(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * An empty string skips the layout; otherwise it is computed from the fields as they are now,
     * so videoResolution, bizId, txAppId, userId, roomId and the geometry should be set first.
     */
    @WXComponentProp(name = "cloudMixtures")
    public void setCloudMixtures(String cloudMixtures) {
        _cloudMixtures = cloudMixtures;
        if (!_cloudMixtures.equals("")){
            updateCloudMixtureParams();
        }
    }
    @WXComponentProp(name = "bizId")
    public void setBizId(Integer bizId) {
        _bizId = bizId;
    }
    @WXComponentProp(name = "txAppId")
    public void setTXAppId(Integer txAppId) {
        _txAppId = txAppId;
    }
    /**
     * Builds the cloud mixing layout: the local user fills the picture as background and each user
     * listed in _cloudMixtures becomes a small tile. Canvas size, bitrate and tile size come from
     * a table keyed by _videoResolution; any code outside the table takes the default row,
     * 720x1280 at 200 with 180x320 tiles.
     */
    public void updateCloudMixtureParams() {
        // x_pos/y_pos: 混流画面宽高；x_size/y_size: 小画面宽高
        int x_pos;
        int y_pos;
        int x_pad = 5;
        int y_pad = 50;
        int x_size;
        int y_size;
        int bitrate;
        // E.g. 108 gives a 368x640 canvas at bitrate 800, tiles 90x160, x_pad 5 and y_pad 50;
        // codes 3 and 104 lower y_pad to 20 and 30.
        switch (_videoResolution) {
            case 3:
                x_pos = 160;
                y_pos = 160;
                bitrate = 200;
                y_pad = 20;
                x_size = 27;
                y_size = 48;
                break;
            case 7:
                x_pos = 480;
                y_pos = 480;
                bitrate = 600;
                x_size = 72;
                y_size = 128;
                break;
            case 56:
                x_pos = 240;
                y_pos = 320;
                bitrate = 400;
                x_size = 54;
                y_size = 96;
                break;
            case 62:
                x_pos = 480;
                y_pos = 640;
                bitrate = 800;
                x_size = 90;
                y_size = 160;
                break;
            case 104:
                x_pos = 192;
                y_pos = 336;
                bitrate = 400;
                y_pad = 30;
                x_size = 54;
                y_size = 96;
                break;
            case 108:
                x_pos = 368;
                y_pos = 640;
                bitrate = 800;
                x_size = 90;
                y_size = 160;
                break;
            case 110:
                x_pos = 544;
                y_pos = 960;
                bitrate = 1000;
                x_size = 171;
                y_size = 304;
                break;
            case 112:
                x_pos = 720;
                y_pos = 1280;
                bitrate = 1500;
                x_size = 180;
                y_size = 320;
                break;
            default:
                x_pos = 720;
                y_pos = 1280;
                bitrate = 200;
                x_size = 180;
                y_size = 320;
                break;
        }

        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.appId     = _txAppId;       // 腾讯云直播分配的AppId
        config.bizId     = _bizId;       // 腾讯云直播分配的bizid

        // The canvas keeps the table size even when videoWidth or videoHeight replace x_pos and
        // y_pos below.
        config.videoWidth = x_pos;
        config.videoHeight = y_pos;
        config.videoGOP = 1;
        config.videoFramerate = 15;
        config.videoBitrate = bitrate;
        config.audioSampleRate = 48000;
        config.audioBitrate = 64;
        config.audioChannels = 1;

        // From here x_pos and y_pos are the background picture size, taken from videoWidth and
        // videoHeight when positive, and tile positions are computed against it; e.g. videoWidth
        // 720 with code 108 puts the first tile's left edge at 720 - 5 - 90 = 625.
        x_pos=_videoWidth>0?_videoWidth:x_pos;
        y_pos=_videoHeight>0?_videoHeight:y_pos;
        int x_offset=_videoX>0?_videoX:0;
        int y_offset=_videoY>0?_videoY:0;

        // The local user is the background at zOrder 0 and gets no roomId, whereas each listed
        // entry gets one.
        TRTCCloudDef.TRTCMixUser pMixUser = new TRTCCloudDef.TRTCMixUser();  // 背景人选择
        pMixUser.userId = _userId;
        pMixUser.zOrder = 0;
        pMixUser.x = x_offset;
        pMixUser.y = y_offset;
        pMixUser.width = x_pos;
        pMixUser.height = y_pos;
        config.mixUsers = new ArrayList<TRTCCloudDef.TRTCMixUser>();
        config.mixUsers.add(pMixUser);

        try {
            // _cloudMixtures must be a JSON array of objects; a parse error or a non-object entry
            // jumps to the catch, and the config is still sent with the users added before it.
            JSONArray jsonArray = new JSONArray(_cloudMixtures);
            for( int x = 0; x < jsonArray.length(); x++){

                TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
                JSONObject entry = jsonArray.getJSONObject(x);
                // Each entry takes the current room number as text.
                mixUser.roomId      = _roomId.toString();

                if (entry.has("userId")){
                    mixUser.userId      = entry.getString("userId");     // 远端用户 ID
                }

                mixUser.streamType  = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;

                // zOrder counts up from 1 so each tile sits above the background and above earlier
                // tiles.
                mixUser.zOrder          = x+1;                 // 画面的层次

                if( x < 3 ) {
                    // 前三个小画面靠右，自下而上排列
                    int left = x_pos - x_pad - x_size;
                    // For code 108 with no overrides, entry 0 sits at left 368 - 5 - 90 = 273, top
                    // 640 - 50 - 160 = 430; entry 1 at top 270; entry 2 at top 110. The keys x, y,
                    // w and h each override one value on their own.
                    int top = y_pos - y_pad - x * y_size - y_size;

                    if (entry.has("x")){
                        left = entry.getInt("x");
                    }

                    if (entry.has("y")){
                        top = entry.getInt("y");
                    }
                    int w ,h;
                    w = x_size;
                    h = y_size;
                    if (entry.has("w")){
                        w = entry.getInt("w");
                    }
                    if (entry.has("h")){
                        h = entry.getInt("h");
                    }
                    mixUser.x           = left;
                    mixUser.y           = top;
                    mixUser.width       = w;
                    mixUser.height      = h;
                }else if(x < 6 ) {
                    // 第四到第六个小画面靠左，自下而上排列
                    mixUser.x           = x_pad;
                    // Entries 3 to 5 reuse the same rows at x 5 on the left edge with the table
                    // tile size, and their x, y, w and h keys are not read; e.g. code 108, entry 3
                    // sits at top 430.
                    mixUser.y           = y_pos - y_pad - (x-3) * y_size - y_size;
                    mixUser.width       = x_size;
                    mixUser.height      = y_size;
                }
                config.mixUsers.add(mixUser);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Sent even when parsing stopped early, so the background and any tiles built so far are
        // still mixed.
        TRTCModule.getInstance(getContext()).trtcCloud.setMixTranscodingConfig(config);
    }
    /**
     * Starts the front-camera preview only if the camera is already granted; unlike
     * startLocalPreview it never asks for permission or sets the shared flags.
     */
    @JSMethod(uiThread = true)
    public void startFrontCamera(){
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            TRTCModule.getInstance(getContext()).trtcCloud.startLocalPreview(true, getHostView());
        }
    }
    /**
     * Render methods take the user id; the stop methods release by user id alone, not by view.
     */
    @JSMethod(uiThread = true)
    public void startRemoteView(String remoteUserId){
        TRTCModule.getInstance(getContext()).trtcCloud.startRemoteView(remoteUserId, getHostView());
    }
    @JSMethod(uiThread = true)
    public void stopLocalPreview(){

        TRTCModule.getInstance(getContext()).trtcCloud.stopLocalPreview();
    }
    @JSMethod(uiThread = true)
    public void stopRemoteView(String remoteUserId){

        TRTCModule.getInstance(getContext()).trtcCloud.stopRemoteView(remoteUserId);
    }
    @JSMethod(uiThread = true)
    public void switchCamera(){

        TRTCModule.getInstance(getContext()).trtcCloud.switchCamera();
    }
    @JSMethod(uiThread = true)
    public void startRemoteSubStreamView(String remoteSubStreamUserId){
        TRTCModule.getInstance(getContext()).trtcCloud.startRemoteSubStreamView(remoteSubStreamUserId, getHostView());
    }
    @JSMethod(uiThread = true)
    public void stopRemoteSubStreamView(String remoteSubStreamUserId){

        TRTCModule.getInstance(getContext()).trtcCloud.stopRemoteSubStreamView(remoteSubStreamUserId);
    }
    /**
     * A new BgmListener bound to the module receives this track's playback callbacks.
     */
    @JSMethod
    public  void playBGM(String path){

        TRTCModule module = TRTCModule.getInstance(getContext());
        module.trtcCloud.playBGM(path, new BgmListener(module));
    }
    @JSMethod(uiThread = true)
    public  void pauseBGM(){

        TRTCModule.getInstance(getContext()).trtcCloud.pauseBGM();
    }
    @JSMethod(uiThread = true)
    public  void resumeBGM(){

        TRTCModule.getInstance(getContext()).trtcCloud.resumeBGM();
    }
    @JSMethod(uiThread = true)
    public  void stopBGM(){

        TRTCModule.getInstance(getContext()).trtcCloud.stopBGM();
    }

    /**
     * Hands the raw JSON to the module, which builds the effect; the other effect methods reach
     * trtcCloud directly by effect id.
     */
    @JSMethod(uiThread = true)
    public void playAudioEffect(com.alibaba.fastjson.JSONObject effect) {

        TRTCModule.getInstance(getContext()).playAudioEffect(effect);

    }
    @JSMethod(uiThread = true)
    public void stopAudioEffect( int effectId) {

        TRTCModule.getInstance(getContext()).trtcCloud.stopAudioEffect(effectId);

    }
    @JSMethod(uiThread = true)
    public void stopAllAudioEffects() {

        TRTCModule.getInstance(getContext()).trtcCloud.stopAllAudioEffects();
    }
    @JSMethod(uiThread = true)
    public void pauseAudioEffect( int effectId) {

        TRTCModule.getInstance(getContext()).trtcCloud.pauseAudioEffect(effectId);
    }
    @JSMethod(uiThread = true)
    public void resumeAudioEffect( int effectId) {

        TRTCModule.getInstance(getContext()).trtcCloud.resumeAudioEffect(effectId);
    }
    /**
     * Only a positive interval enables volume evaluation; 0 or less is stored without an SDK call,
     * so it does not switch off an earlier setting. A null value fails on unboxing.
     */
    @WXComponentProp(name = "volumeEvaluation")
    public void setVolumeEvaluation(Integer volumeEvaluation) {
        _volumeEvaluation = volumeEvaluation;
        if (volumeEvaluation > 0) {
            TRTCModule.getInstance(getContext()).trtcCloud.enableAudioVolumeEvaluation(_volumeEvaluation);
        }
    }
    /**
     * The module receives this component's context along with the options and callback.
     */
    @JSMethod(uiThread = true)
    public void startLocalRecording(com.alibaba.fastjson.JSONObject options, JSCallback callback) {
        TRTCModule.getInstance(getContext()).startLocalRecording(getContext(), options, callback);
    }
    @JSMethod(uiThread = true)
    public void setAudioEffectVolume( int effectId,int volume) {

        TRTCModule.getInstance(getContext()).trtcCloud.setAudioEffectVolume(effectId,volume);
    }
    @JSMethod(uiThread = true)
    public void setAllAudioEffectsVolume( int volume) {

        TRTCModule.getInstance(getContext()).trtcCloud.setAllAudioEffectsVolume(volume);
    }
    /**
     * Microphone counterpart of startLocalPreview: marks audio wanted, starts capture at once if
     * granted, else opens the dialog unless one is already showing, in which case the pending
     * result handler asks next. It is not a JSMethod and runs through the enableLocalAudio
     * property.
     */
    public void requestAudio() {
        TRTCModule.audioWanted=true;

        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            TRTCModule.getInstance(getContext()).trtcCloud.startLocalAudio();
        }else{
            if (TRTCModule.dialogShown) {
                return;
            }
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.RECORD_AUDIO;
            ActivityCompat.requestPermissions((Activity)getContext(), permissions, RESULT_CODE_STARTAUDIO);
            TRTCModule.dialogShown=true;
        }

    }

}
