/*
 * Exposes the Aliyun MediaLoader preload cache to Weex JavaScript as a module whose methods each
 * take a JSON param and reply through a JSCallback. init must succeed first: it stores docPath,
 * enables the player's local cache in a directory it creates, applies the cache clearing limits
 * and only then fetches the MediaLoader that load, pause, resume, cancel and the listener methods
 * call. Direct replies are one-shot, {status:true} on success or {code, msg} on a missing
 * parameter. Loader events go to a single kept-alive listener callback held in a field. destroy
 * drops the loader reference, so later calls need init again.
 */
package com.dorbefen.aliyunvodplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.loader.MediaLoader;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MZMediaLoder extends WXModule {
    // MediaLoder 相关工具
    private MediaLoader mMediaLoader;
    /**
     * Fetched in init; its setPath creates the docPath directory as a side effect.
     */
    private MZMediaLoaderDataModel dataModel;
    // 回调函数
    private JSCallback mMediaLoaderListenCallback;
    /**
     * Set by init only when the param carries docPath; the default cache directory is built under
     * it.
     */
    private String docPath;

    // 初始化方法
    @JSMethod(uiThread = false)
    public void init(JSONObject param, final JSCallback jsCallback){
        // Permission requests are asynchronous, so init carries on without waiting for the user's
        // answer; the module's context must be an Activity or the cast inside checkPermission
        // throws.
        checkPermission();
        dataModel = MZMediaLoaderDataModel.getInstance();
        // 从 param 中取出 docPath 的参数，docPath 为必填字段
        if(param.containsKey("docPath")){
            docPath = param.getString("docPath");
            dataModel.setPath(docPath);
        } else {
            // 如果不存在就返回错误参数
            callbackParam(jsCallback, "docPath参数为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            // Returning here skips the rest of init, so mMediaLoader is still unset.
            return;
        }

        // dataModel 为单例模式， 如果该结构体没有值在获取方法中会自动赋初值
        Boolean enable = true;
        // 100*1024 = 102400 KB of buffer memory when the param gives none.
        int maxBufferMemoryKB = 100*1024;

        // Each option is read only when its key is present; otherwise the default above stands.
        if(param.containsKey("enable")){
            enable = param.getBooleanValue("enable");
        }
        if(param.containsKey("maxBufferMemoryKB")){
            maxBufferMemoryKB = param.getIntValue("maxBufferMemoryKB");
        }
        // For docPath "/a/_doc" this gives "/a/_doc/aliyunLocalCacheDir"; a localCacheDir from the
        // param replaces it as a whole path, not one relative to docPath.
        String localCacheDir = docPath+"/aliyunLocalCacheDir" ;
        if(param.containsKey("localCacheDir")){
            localCacheDir = param.getString("localCacheDir");
        }
        // mkdirs also creates missing parent directories before the path is handed to the player's
        // cache.
        File file = new File(localCacheDir);
        if(!file.exists()){
            file.mkdirs();
        }
        AliPlayerGlobalSettings.enableLocalCache(enable, maxBufferMemoryKB, localCacheDir);
        // 设置缓存文件的清除配置。
        // 到期时间，单位分钟。默认30 * 24 * 60, 即30天.
        int expireMin = 30 * 24 * 60;
        if(param.containsKey("expireMin")){
            expireMin = param.getIntValue("expireMin");
        }
        // 缓存文件的最大容量，单位MB。默认2048MB
        long maxCapacityMB = 2 * 1024;
        if(param.containsKey("maxCapacityMB")){
            maxCapacityMB = param.getLongValue("maxCapacityMB");
        }
        // 最小剩余空间，单位MB。默认0
        long freeStorageMB = 0;
        if(param.containsKey("freeStorageMB")){
            freeStorageMB = param.getLongValue("freeStorageMB");
        }
        // 设置缓存文件的清除配置。
        AliPlayerGlobalSettings.setCacheFileClearConfig(expireMin, maxCapacityMB, freeStorageMB);
        // Fetched last, so any early return above leaves this null; load, pause, resume, cancel
        // and both listener methods dereference it and need init to have reached this line.
        mMediaLoader = MediaLoader.getInstance();
        // 回调
        callbackSucc(jsCallback);
    }

    // 设置事件监听回调
    @JSMethod(uiThread = false)
    public void setMediaLoaderListener(JSONObject param, final JSCallback jsCallback) {
        // A second call replaces both this field and the SDK listener, so only the latest JS
        // function receives events.
        mMediaLoaderListenCallback = jsCallback;
        mMediaLoader.setOnLoadStatusListener(new MediaLoader.OnLoadStatusListener() {
            /**
             * 出错错误
             * @param url 出错的视频url
             * @param code  错误码
             * @param msg  错误详细信息
             */
            @Override
            public void onError(String url, int code, String msg) {
                // This callback can fire after removeMediaLoaderListener has cleared the field;
                // the field is read once, and the null check drops such late events.
                JSCallback callback = mMediaLoaderListenCallback;
                if(callback == null){
                    return;
                }
                JSONObject ret =new JSONObject();

                // Unlike onCompleted and onCanceled, this payload carries code and msg but not the
                // url.
                ret.put("eventType", "onError");
                ret.put("code", code);
                ret.put("msg", msg);

                // invokeAndKeepAlive keeps the JS function registered so it can receive every
                // later event, where invoke would release it after one call.
                callback.invokeAndKeepAlive(ret);
            }

            /**
             * 加载完成
             * @param url 加载完成的视频url
             */
            @Override
            public void onCompleted(String url) {
                JSCallback callback = mMediaLoaderListenCallback;
                if(callback == null){
                    return;
                }
                JSONObject ret =new JSONObject();
                ret.put("eventType", "onCompleted");
                ret.put("url", url);
                callback.invokeAndKeepAlive(ret);
            }

            /**
             * 加载被取消
             * @param url 被取消的视频url
             */
            @Override
            public void onCanceled(String url) {
                JSCallback callback = mMediaLoaderListenCallback;
                if(callback == null){
                    return;
                }
                JSONObject ret =new JSONObject();
                ret.put("eventType", "onCanceled");
                ret.put("url", url);
                callback.invokeAndKeepAlive(ret);
            }
        });
        // The registration confirmation goes through the same kept-alive listener callback, so the
        // JS listener first receives {status:true}, which it can tell from events by the missing
        // eventType.
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        mMediaLoaderListenCallback.invokeAndKeepAlive(ret);
    }

    // 取消事件监听
    @JSMethod(uiThread = false)
    public void removeMediaLoaderListener(JSONObject param, final JSCallback jsCallback){
        if(mMediaLoaderListenCallback != null){
            mMediaLoaderListenCallback = null;
        }
        // Unregistering stops the loader from calling the anonymous listener; the reply goes to
        // this call's jsCallback, not to the removed listener callback.
        mMediaLoader.setOnLoadStatusListener(null);
        callbackSucc(jsCallback);
    }

    // 销毁方法
    @JSMethod(uiThread = false)
    public void destroy(JSONObject param, final JSCallback jsCallback){
        // Only the reference is dropped; loader calls after this need init again.
        mMediaLoader = null;
        callbackSucc(jsCallback);
    }

    // 加载视频
    @JSMethod(uiThread = false)
    public void load(JSONObject param, final JSCallback jsCallback){
        // Both keys must be present; duration is passed to MediaLoader.load as given.
        if(param.containsKey("url") && param.containsKey("duration")){
            String url = param.getString("url");
            int duration = param.getIntValue("duration");
            // The success reply only means the request was handed to the loader; completion,
            // cancellation or errors arrive later as listener events.
            mMediaLoader.load(url, duration);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "url和duration参数为必填");
        }
    }

    // 暂停加载视频
    @JSMethod(uiThread = false)
    public void pause(JSONObject param, final JSCallback jsCallback){
        if(param.containsKey("url")){
            String url = param.getString("url");
            mMediaLoader.pause(url);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "url参数为必填");
        }
    }

    // 恢复加载视频
    @JSMethod(uiThread = false)
    public void resume(JSONObject param, final JSCallback jsCallback){
        if(param.containsKey("url")){
            String url = param.getString("url");
            mMediaLoader.resume(url);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "url参数为必填");
        }
    }

    // 取消加载视频
    @JSMethod(uiThread = false)
    public void cancel(JSONObject param, final JSCallback jsCallback){
        if(param.containsKey("url")){
            String url = param.getString("url");
            mMediaLoader.cancel(url);
            callbackSucc(jsCallback);
        } else {
            callbackParam(jsCallback, "url参数为必填");
        }

    }

    // 检查权限
    private Boolean checkPermission() {
        // Below API 23 (M) permissions are granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            // 读写权限
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Only the missing permissions are requested; false means a request is pending, not
            // that it was denied.
            if (permissionList.size() != 0) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), permissionList.toArray(new String[0]), 0x1000);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    // 统一 callback 方法
    private void callbackParam(JSCallback jsCallback, int code, String msg) {
        JSONObject ret =new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        jsCallback.invoke(ret);
    }
    private void callbackParam(JSCallback jsCallback, String msg){
        // Every parameter error in this module is reported with code 110 and the message text.
        callbackParam(jsCallback, 110, msg);
    }

    // 统一 success callback 方法
    private void callbackSucc(JSCallback jsCallback, Boolean status, Boolean enableKeep) {
        // Success replies carry only status; enableKeep picks kept-alive or one-shot delivery, and
        // both shorter overloads pass false.
        JSONObject ret = new JSONObject();
        ret.put("status", status);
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
        // Failure replies use code 911 with the same {code, msg} shape as parameter errors.
        callbackFail(jsCallback, 911, msg);
    }
}
