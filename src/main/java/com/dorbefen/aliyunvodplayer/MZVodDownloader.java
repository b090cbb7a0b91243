/*
 * Wraps the Aliyun media downloader as a Weex module that JavaScript drives in order. init creates
 * a fresh downloader with network options and docPath, and optionally loads a key file into
 * PrivateService. setDownloaderListener routes prepare, progress, error and completion events to
 * one kept-alive JS callback; prepareWithPlayAuth or prepareWithVid supplies the source, and
 * selectTrack picks from the tracks that the onPrepared event stores. setSaveDirectory, start,
 * stop and deleteFile then act on that download, and the shared fields make each step depend on
 * the earlier ones having run.
 */
package com.dorbefen.aliyunvodplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.downloader.DownloaderConfig;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.aliyun.private_service.PrivateService;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MZVodDownloader extends WXModule {
    // 点播下载器
    private AliMediaDownloader mDownloader;
    // 播放器数据模型
    private MZVodPlayerDataModel playerDataModel;
    private MZVodDownloaderDataModel dataModel;
    // 点播信息
    private List<TrackInfo> trackInfoList;
    // 回调函数
    private JSCallback mVodDownloaderListenCallback;
    // doc路径
    private String docPath;
    // 初始化方法 接收 docPath
    @JSMethod(uiThread = true)
    public void init(JSONObject param, final JSCallback jsCallback){
        // Asks for storage permissions without waiting for the answer; the context must be an
        // Activity for the request's cast.
        checkPermission();
        // Used in onPrepared to turn MediaInfo into the JSON sent to JavaScript.
        playerDataModel = MZVodPlayerDataModel.getInstance();
        // dataModel 为单例，直接获取实例
        dataModel = MZVodDownloaderDataModel.getInstance();
        // 创建下载器
        if(mDownloader != null){
            // Releasing the old downloader first means a repeated init leaves only one instance;
            // listeners set on the old one are gone, so setDownloaderListener must be called again
            // afterwards.
            mDownloader.release();
        }
        mDownloader = AliDownloaderFactory.create(mWXSDKInstance.getContext().getApplicationContext());
        // 设置配置
        DownloaderConfig downConfig = new DownloaderConfig();
        // 链接最大超时，单位s，由毫秒换算
        if(param.containsKey("connnectTimoutMs")){
            int connnectTimoutMs = param.getIntValue("connnectTimoutMs");
            // Integer division truncates: 1500 ms becomes 1 s and anything under 1000 ms becomes
            // 0.
            downConfig.mConnectTimeoutS = connnectTimoutMs / 1000;
        }
        // 代理地址
        if(param.containsKey("httpProxy")){
            String proxyUrl = param.getString("httpProxy");
            downConfig.mHttpProxy = proxyUrl;
        }
        if(param.containsKey("refer")){
            String refer = param.getString("refer");
            downConfig.mReferrer = refer;
        }
        if(param.containsKey("timeoutMS")){
            int timeoutMS = param.getIntValue("timeoutMS");
            // This timeout stays in milliseconds, unlike the connect timeout above.
            downConfig.mNetworkTimeoutMs = timeoutMS;
        }
        if(param.containsKey("userAgent")){
            String userAgent  = param.getString("userAgent");
            downConfig.mUserAgent = userAgent;
        }
        // The config is applied before the docPath check, so a call that fails on docPath still
        // leaves a new, configured downloader.
        mDownloader.setDownloaderConfig(downConfig);
        if(param.containsKey("docPath")){
            docPath = param.getString("docPath");
        } else {
            callbackParam(jsCallback, "docPath参数为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            // Returning here skips the key setup and leaves docPath as any earlier init set it.
            return;
        }
        // The presence of encrptyFilePath triggers this block, but the key bytes are read from the
        // file at keyPath.
        if(param.containsKey("encrptyFilePath")){
            // getString gives null when keyPath is absent, which this check reports as a parameter
            // error.
            String keyPath = param.getString("keyPath");
            if(keyPath == null){
                callbackParam(jsCallback, "keyPath参数为必填项");
                return;
            }
            byte[] key;
            try {
                // Reads the whole file into memory; a missing or unreadable file ends init with a
                // 911 failure carrying the exception text.
                key = Files.readAllBytes(new File(keyPath).toPath());
            } catch (IOException e) {
                callbackFail(jsCallback, e.toString());
                return;
            }
            // The key bytes are handed to PrivateService with the application context before the
            // success reply.
            PrivateService.initService(mWXSDKInstance.getContext().getApplicationContext(), key);
        }
        callbackSucc(jsCallback);
    }

    // 添加监听回调
    @JSMethod(uiThread = false)
    public void setDownloaderListener(JSONObject param, final JSCallback jsCallback){
        // The listeners below check this field to drop events after removeDownloaderListener, but
        // deliver to the jsCallback captured from this call; calling again replaces all four SDK
        // listeners.
        mVodDownloaderListenCallback = jsCallback;
        mDownloader.setOnPreparedListener(new AliMediaDownloader.OnPreparedListener() {
            @Override
            public void onPrepared(MediaInfo mediaInfo) {
                if(mVodDownloaderListenCallback == null){
                    return;
                }
                // Stored only while a listener callback is set, because the null check above
                // returns first; selectTrack reads this list.
                trackInfoList = mediaInfo.getTrackInfos();
                JSONObject jsonMedia = playerDataModel.jsMediaInfo(mediaInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onPrepared");
                ret.put("mediaInfo", jsonMedia);
                jsCallback.invokeAndKeepAlive(ret);
            }
        });

        mDownloader.setOnProgressListener(new AliMediaDownloader.OnProgressListener() {
            @Override
            public void onDownloadingProgress(int percent) {
                if(mVodDownloaderListenCallback == null){
                    return;
                }
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onDownloadingProgress");
                ret.put("percent", percent);
                // Downloading and processing progress arrive as separate event types, each with
                // its own percent.
                jsCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onProcessingProgress(int percent) {
                if(mVodDownloaderListenCallback == null){
                    return;
                }
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onProcessingProgress");
                ret.put("percent", percent);
                jsCallback.invokeAndKeepAlive(ret);
            }
        });
        mDownloader.setOnErrorListener(new AliMediaDownloader.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                if(mVodDownloaderListenCallback == null){
                    return;
                }
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onError");
                ret.put("code", errorInfo.getCode());
                ret.put("msg", errorInfo.getMsg());
                jsCallback.invokeAndKeepAlive(ret);
            }
        });
        mDownloader.setOnCompletionListener(new AliMediaDownloader.OnCompletionListener() {
            @Override
            public void onCompletion() {
                if(mVodDownloaderListenCallback == null){
                    return;
                }
                JSONObject ret = new JSONObject();
                // The event name sent to JavaScript is onComplete although the SDK callback is
                // onCompletion.
                ret.put("eventType", "onComplete");
                jsCallback.invokeAndKeepAlive(ret);
            }
        });
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        // Confirmation goes through the kept-alive listener callback, so the JS listener sees
        // {status:true} before any payload with an eventType.
        mVodDownloaderListenCallback.invokeAndKeepAlive(ret);
    }

    @JSMethod(uiThread = false)
    public void removeDownloaderListener(JSONObject param, final JSCallback jsCallback){
        if(mVodDownloaderListenCallback!= null){
            mVodDownloaderListenCallback = null;
        }
        // All four SDK listeners are cleared; the reply goes to this call's jsCallback.
        mDownloader.setOnCompletionListener(null);
        mDownloader.setOnErrorListener(null);
        mDownloader.setOnProgressListener(null);
        mDownloader.setOnPreparedListener(null);
        callbackSucc(jsCallback);
    }

    // 销毁方法
    @JSMethod(uiThread = false)
    public void destroy(JSONObject param, final JSCallback jsCallback){
        // Releases the downloader and drops the reference; later downloader calls need init again.
        mDownloader.release();
        mDownloader = null;
        callbackSucc(jsCallback);
    }

    // 准备方法, 接收参数 vid playAuth, region
    @JSMethod(uiThread = false)
    public void prepareWithPlayAuth(JSONObject param, final JSCallback jsCallback){
        // All three keys must be present; otherwise nothing is prepared.
        if(param.containsKey("vid") && param.containsKey("playAuth") && param.containsKey("region")){
            String vid = param.getString("vid");
            String playAuth = param.getString("playAuth");
            String region = param.getString("region");
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(vid);
            vidAuth.setPlayAuth(playAuth);
            vidAuth.setRegion(region);
            // The success reply only means prepare was called; media info and the track list come
            // through the onPrepared event, failures through onError.
            mDownloader.prepare(vidAuth);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "vid、playAuth和region参数为必填");
        }
    }
    // 准备方法, 使用前获取好vidSts
    @JSMethod(uiThread = false)
    public void prepareWithVid(JSONObject param, final JSCallback jsCallback){
        // vid, accessId, accessSecret, token and region must all be present; they map onto the
        // VidSts fields below.
        if(param.containsKey("vid") && param.containsKey("accessId") && param.containsKey("accessSecret") && param.containsKey("token") && param.containsKey("region")){
            String vid = param.getString("vid");
            String accessId = param.getString("accessId");
            String accessSecret = param.getString("accessSecret");
            String token = param.getString("token");
            String region = param.getString("region");

            VidSts vidSts = new VidSts();
            vidSts.setVid(vid);
            vidSts.setAccessKeyId(accessId);
            vidSts.setAccessKeySecret(accessSecret);
            vidSts.setSecurityToken(token);
            vidSts.setRegion(region);
            mDownloader.prepare(vidSts);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "vid、region、accessId、accessSecret和region参数为必填");
        }
    }

    // 选择清晰度， 接入 index 为 trackInfoList 中清晰度的索引
    @JSMethod(uiThread = false)
    public void selectTrack(JSONObject param, final JSCallback jsCallback){
        if(!param.containsKey("index")){
            callbackParam(jsCallback, "index参数为必填");
            return;
        }

        // The index points into trackInfoList, not at a track id; the track's own getIndex() is
        // what the downloader expects. An index outside the list selects nothing.
        int index = param.getIntValue("index");
        // trackInfoList is null until an onPrepared event arrives with a listener set, so this
        // must come after it; with three tracks, index 2 selects trackInfoList.get(2).getIndex(),
        // while index 3 selects nothing and still replies success.
        if(index < trackInfoList.size()){
            mDownloader.selectItem(trackInfoList.get(index).getIndex());
        }
        callbackSucc(jsCallback);
    }

    // 设置存储路径
    @JSMethod(uiThread = false)
    public void setSaveDirectory(JSONObject param, final JSCallback jsCallback){
        if(!param.containsKey("path")){
            callbackParam(jsCallback, "path参数为必填项");
            return;
        }
        String path = param.getString("path");
        // For docPath "/a/_doc" and path "videos" this gives "/a/_doc/videos"; path is always
        // taken relative to the docPath stored by init.
        String savePath = docPath + "/" + path;
        mDownloader.setSaveDir(savePath);
        callbackSucc(jsCallback);
    }

    // 开始下载
    @JSMethod(uiThread = false)
    public void start(JSONObject param, final JSCallback jsCallback){
        // start, stop and deleteFile act on the source and track prepared and selected earlier;
        // their outcome comes through listener events, and the reply only confirms the call.
        mDownloader.start();
        callbackSucc(jsCallback);
    }

    // 停止下载
    @JSMethod(uiThread = false)
    public void stop(JSONObject param, final JSCallback jsCallback){
        mDownloader.stop();
        callbackSucc(jsCallback);
    }
    // 删除文件
    @JSMethod(uiThread = false)
    public void deleteFile(JSONObject param, final JSCallback jsCallback){
        mDownloader.deleteFile();
        callbackSucc(jsCallback);
    }
    // 更新方法， 和 prepareWithPlayAuth 参数一样
    @JSMethod(uiThread = false)
    public void updateWithPlayAuth(JSONObject param, final JSCallback jsCallback){
        if(param.containsKey("vid") && param.containsKey("playAuth") && param.containsKey("region")){
            String vid = param.getString("vid");
            String playAuth = param.getString("playAuth");
            String region = param.getString("region");
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(vid);
            vidAuth.setPlayAuth(playAuth);
            vidAuth.setRegion(region);
            // updateSource hands the new credentials to the existing downloader instead of
            // preparing it again.
            mDownloader.updateSource(vidAuth);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "vid、playAuth和region参数为必填");
        }
    }

    // 更新方法，和prepare With VidSts 参数一致
    @JSMethod(uiThread = false)
    public void updateWithVid(JSONObject param, final JSCallback jsCallback){
        if(param.containsKey("vid") && param.containsKey("accessId") && param.containsKey("accessSecret") && param.containsKey("token") && param.containsKey("region")){
            String vid = param.getString("vid");
            String accessId = param.getString("accessId");
            String accessSecret = param.getString("accessSecret");
            String token = param.getString("token");
            String region =param.getString("region");
            VidSts vidSts = new VidSts();
            vidSts.setVid(vid);
            vidSts.setAccessKeyId(accessId);
            vidSts.setAccessKeySecret(accessSecret);
            vidSts.setSecurityToken(token);
            vidSts.setRegion(region);
            // Same VidSts mapping as prepareWithVid, passed to updateSource.
            mDownloader.updateSource(vidSts);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "vid、region、accessId、accessSecret和token参数为必填");
        }

    }

    // 检查权限
    private void checkPermission() {
        // Below API 23 there are no runtime permissions, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            // 读写权限
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only the missing permissions are requested, with request code 100; unlike the media
            // loader module, no result is returned.
            if (permissionList.size() != 0) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                        permissionList.toArray(new String[0]), 100);
            }
        }
    }

    // 以下为公共 callback 方法
    // 统一 callback 方法
    private void callbackParam(JSCallback jsCallback, int code, String msg) {
        JSONObject ret =new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        jsCallback.invoke(ret);
    }
    private void callbackParam(JSCallback jsCallback, String msg){
        // All parameter errors here use code 110.
        callbackParam(jsCallback, 110, msg);
    }

    // 统一 success callback 方法
    private void callbackSucc(JSCallback jsCallback, Boolean status, Boolean enableKeep) {
        JSONObject ret = new JSONObject();
        ret.put("status", status);
        // Both shorter overloads pass false for enableKeep, so every success reply in this module
        // is one-shot.
        if(enableKeep){
            jsCallback.invokeAndKeepAlive(ret);
        } else {
            jsCallback.invoke(ret);
        }
    }
    private void callbackSucc(JSCallback jsCallback, Boolean status) {
        callbackSucc(jsCallback,status,false);
    }
    private void callbackSucc(JSCallback jsCallback) {
        callbackSucc(jsCallback,true,false);
    }
    // 统一 error callback 方法
    private void callbackFail(JSCallback jsCallback, int code, String msg) {
        JSONObject ret =new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        jsCallback.invoke(ret);
    }
    private void callbackFail(JSCallback jsCallback, String msg){
        // Failures such as an unreadable key file use code 911.
        callbackFail(jsCallback, 911, msg);
    }
}
