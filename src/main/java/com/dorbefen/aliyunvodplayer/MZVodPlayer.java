/*
 * Exposes one Aliyun AliPlayer to a Weex page as a component: each @JSMethod reads a fastjson
 * options object, drives the player held in mPlayer and answers through its JSCallback. init must
 * run first, because it creates the player, fetches MZVodPlayerDataModel and applies cache and
 * player config. The source setters, prepare and start follow; start places a SurfaceView in the
 * inflated container at a rect given in dip. setVodPlayerListener streams player events to one
 * kept-alive callback as objects tagged by eventType, while dataModel converts between JS integers
 * and player enums, track info and media info. Plain replies are {status: true}, and a missing
 * argument yields {code: 110, msg}.
 */
package com.dorbefen.aliyunvodplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.VidPlayerConfigGen;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidMps;
import com.aliyun.player.source.VidSts;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MZVodPlayer extends WXComponent {
   /**
    * Result of the server check in init, or false when isServerAuth is off; updatePlayerView reads
    * it, so init has to run before any view update.
    */
   private Boolean isAuth;
   /**
    * The single JS callback that receives every player event; it is replaced by each
    * setVodPlayerListener call and cleared by removeVodPlayerListener.
    */
   private JSCallback mVodPlayerListenCallback;
   /**
    * Created in init and set back to null by destroy and onActivityDestroy; the JS methods call it
    * directly, so it has to exist when they run.
    */
   private AliPlayer mPlayer;
   /**
    * Shared model from MZVodPlayerDataModel.getInstance(), set in init; the seek, encrypt, mirror,
    * rotation, scale and track conversions all go through it.
    */
   private MZVodPlayerDataModel dataModel;
   private String docPath;
   private View mMainViewLayout;
   private RelativeLayout mContainer;
   /**
    * Video output view; start creates it and adds it to mContainer, stop and onActivityDestroy
    * remove it and set the field to null.
    */
   private SurfaceView mPlayerView;

   public MZVodPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
      super(instance, parent, basicComponentData);
   }

   /**
    * Inflates R.layout.vod_player as the host view and keeps its R.id.container, the
    * RelativeLayout into which start and updatePlayerView place the SurfaceView.
    */
   @Override
   protected View initComponentHostView(Context context) {
      mMainViewLayout = View.inflate(getContext(), R.layout.vod_player, null);
      mContainer = mMainViewLayout.findViewById(R.id.container);
      return mMainViewLayout;
   }

   @Override
   public void onActivityResume() {
      super.onActivityResume();
   }

   @Override
   public void onActivityPause() {
      super.onActivityPause();
   }

   /**
    * Tears down in a fixed order: playback is stopped, the SurfaceView is taken out of the layout,
    * and only then is the native player released. The early return covers a page that never called
    * init or already called destroy.
    */
   @Override
   public void onActivityDestroy() {
      super.onActivityDestroy();
      if (mPlayer == null) {
         return;
      }
      mPlayer.stop();
      mContainer.removeView(mPlayerView);
      mPlayerView = null;
      mPlayer.release();
      mPlayer = null;
   }


   /**
    * Replies {status: true, UUID} with the device id from AliPlayerFactory; the options are
    * ignored and no player is needed.
    */
   @JSMethod(uiThread = false)
   public void getDeviceUUID(JSONObject options, JSCallback callback) {
      String UUID = AliPlayerFactory.getDeviceUUID();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("UUID", UUID);
      callback.invoke(data);

   }

   /**
    * Replies {status: true, version} with the player SDK version; this works before init as well.
    */
   @JSMethod(uiThread = false)
   public void getSDKVersion(JSONObject options, JSCallback callback) {
      String version = AliPlayerFactory.getSdkVersion();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("version", version);
      callback.invoke(data);
   }

   /**
    * Builds a fresh player configured from options. With isServerAuth true, accessId is required
    * and is sent to MZVodPlayerUtils.checkAuth along with the app package name and module
    * "vodplayer"; the Boolean it returns becomes isAuth. Any earlier player is released first, so
    * listeners set on it are lost and setVodPlayerListener must be called again.
    */
   @JSMethod(uiThread = false)
   public void init(JSONObject options, JSCallback callback) {
      // Defaults to false, so a call without the key skips the server check and leaves isAuth
      // false.
      Boolean isServerAuth = false;
      if(options.containsKey("isServerAuth")){
         isServerAuth = options.getBooleanValue("isServerAuth");
      }

      if(isServerAuth){
         if(!options.containsKey("accessId")){
            callbackParam(callback, "启用isServerAuth设置时accessId参数为必填");
            return;
         }
         String accessId = options.getString("accessId");
         String packageName = getContext().getPackageName();
         JSONObject postData = new JSONObject();
         postData.put("accessId", accessId);
         postData.put("packageName", packageName);
         postData.put("module", "vodplayer");
         MZVodPlayerUtils mMZVodPlayerUtils = MZVodPlayerUtils.getInstance();
         isAuth = mMZVodPlayerUtils.checkAuth("/app/vodplayer/auth",postData);
      }else{
         isAuth = false;
      }

      // A second init would otherwise leave the earlier native player alive with no field still
      // referring to it.
      if (mPlayer != null) {
         mPlayer.release();
      }
      mPlayer = AliPlayerFactory.createAliPlayer(getContext().getApplicationContext());
      dataModel = MZVodPlayerDataModel.getInstance();
      // config
      if (options.containsKey("cacheConfig")) {
         JSONObject cacheJson = options.getJSONObject("cacheConfig");
         CacheConfig cacheConfig = new CacheConfig();
         if (cacheJson.containsKey("enable")) {
            cacheConfig.mEnable =  cacheJson.getBooleanValue("enable");
         }
         if (cacheJson.containsKey("maxDuration")) {
            cacheConfig.mMaxDurationS = cacheJson.getIntValue("maxDuration");
         }
         if (cacheJson.containsKey("path")) {
            cacheConfig.mDir = cacheJson.getString("path");
         }
         if (cacheJson.containsKey("maxSizeMB")) {
            cacheConfig.mMaxSizeMB = cacheJson.getIntValue("maxSizeMB");
         }
         mPlayer.setCacheConfig(cacheConfig);
      }
      // Read-modify-write: the player's current PlayerConfig is fetched, only the supplied keys
      // are overwritten, and the whole object is written back, so unspecified settings keep their
      // values.
      if(options.containsKey("config")){
         PlayerConfig config = mPlayer.getConfig();
         JSONObject configJSON = options.getJSONObject("config");
         if(configJSON.containsKey("refer")){
            config.mReferrer = configJSON.getString("refer");
         }
         if(configJSON.containsKey("userAgent")){
            config.mUserAgent = configJSON.getString("userAgent");
         }
         if(configJSON.containsKey("network")){
            JSONObject networkJSON = configJSON.getJSONObject("network");
            if(networkJSON.containsKey("timeout")){
               config.mNetworkTimeout = networkJSON.getIntValue("timeout");
            }
            if(networkJSON.containsKey("retryCount")){
               config.mNetworkRetryCount = networkJSON.getIntValue("retryCount");
            }
         }
         if(configJSON.containsKey("maxDelayTime")){
            config.mMaxDelayTime = configJSON.getIntValue("maxDelayTime");
         }
         if(configJSON.containsKey("maxBufferDuration")){
            config.mMaxBufferDuration = configJSON.getIntValue("maxBufferDuration");
         }
         if(configJSON.containsKey("highBufferDuration")){
            config.mHighBufferDuration = configJSON.getIntValue("highBufferDuration");
         }
         if(configJSON.containsKey("startBufferDuration")){
            config.mStartBufferDuration = configJSON.getIntValue("startBufferDuration");
         }
         // Every element of the httpHeaders array is turned into a string and passed as one header
         // entry; an empty array sets an empty header list.
         if(configJSON.containsKey("httpHeaders")){
            JSONArray headersJSON = configJSON.getJSONArray("httpHeaders");
            String[] headers = new String[headersJSON.size()];
            for(int i = 0; i < headersJSON.size();i++){
               headers[i] = headersJSON.getString(i);
            }
            config.setCustomHeaders(headers);
         }
         mPlayer.setConfig(config);
      }

      // 文件路径
      if (!options.containsKey("docPath")) {
         callbackParam(callback, "docPath参数为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
         return;
      }
      docPath = options.getString("docPath");
      // The doc path is handed to the shared dataModel, which keeps it beyond this component
      // instance.
      dataModel.setPath(docPath);
      callbackSucc(callback);

   }


   /**
    * Registers one handler per player event, each of which turns the event into a JSON object with
    * an eventType field and sends it with invokeAndKeepAlive so the same JS callback keeps
    * receiving events. Each handler re-checks the field, so events that arrive after
    * removeVodPlayerListener are dropped. The call ends with a {status: true} message on that same
    * callback, so the JS side must tell the acknowledgement apart from events by the missing
    * eventType.
    */
   @JSMethod(uiThread = false)
   public void setVodPlayerListener(JSONObject options, JSCallback callback) {
      mVodPlayerListenCallback = callback;
      mPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
         @Override
         public void onCompletion() {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onCompletion");
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
         @Override
         public void onError(ErrorInfo errorInfo) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onError");
            data.put("code", errorInfo.getCode());
            data.put("msg", errorInfo.getMsg());
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
         @Override
         public void onInfo(InfoBean infoBean) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            // Only six info codes are forwarded; any other InfoCode is ignored without a message.
            InfoCode code = infoBean.getCode();
            if (code == InfoCode.AutoPlayStart) {
               JSONObject data = new JSONObject();
               data.put("eventType", "onAutoPlayStart");
               mVodPlayerListenCallback.invokeAndKeepAlive(data);
            } else if (code == InfoCode.CurrentPosition) {
               JSONObject data = new JSONObject();
               data.put("eventType", "onCurrentPositionUpdate");
               // The player delivers the position as the info's extra value; the buffered-position
               // branch below uses the same field.
               data.put("position", infoBean.getExtraValue());
               mVodPlayerListenCallback.invokeAndKeepAlive(data);
            } else if (code == InfoCode.CacheSuccess) {
               JSONObject data = new JSONObject();
               data.put("eventType", "onCacheSuccess");
               data.put("description", infoBean.getExtraMsg());
               mVodPlayerListenCallback.invokeAndKeepAlive(data);
            } else if (code == InfoCode.CacheError) {
               JSONObject data = new JSONObject();
               data.put("eventType", "onCacheError");
               data.put("description", infoBean.getExtraMsg());
               mVodPlayerListenCallback.invokeAndKeepAlive(data);
            } else if (code == InfoCode.LoopingStart) {
               JSONObject data = new JSONObject();
               data.put("eventType", "onLoopingStart");
               mVodPlayerListenCallback.invokeAndKeepAlive(data);
            } else if (code == InfoCode.BufferedPosition) {
               JSONObject data = new JSONObject();
               data.put("eventType", "onBufferedPositionUpdate");
               data.put("position", infoBean.getExtraValue());
               mVodPlayerListenCallback.invokeAndKeepAlive(data);
            }
         }
      });
      mPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
         @Override
         public void onLoadingBegin() {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onLoadingStart");
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }

         @Override
         public void onLoadingProgress(int percent, float kbps) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onLoadingProgress");
            data.put("progress", percent);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }

         @Override
         public void onLoadingEnd() {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onLoadingEnd");
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
         @Override
         public void onPrepared() {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onPrepareDone");
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnRenderingStartListener(new IPlayer.OnRenderingStartListener() {
         @Override
         public void onRenderingStart() {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onFirstRenderedStart");
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
         @Override
         public void onSeekComplete() {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onSeekEnd");
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnSeiDataListener(new IPlayer.OnSeiDataListener() {
         @Override
         public void onSeiData(int type, byte[] bytes) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            // The SEI payload is decoded as UTF-8; if decoding throws, data stays null and the
            // event is still sent with a null data field.
            String data = null;
            try {
               data = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
            JSONObject obj = new JSONObject();
            obj.put("eventType", "onSEIData");
            obj.put("type", type);
            obj.put("data", data);
            mVodPlayerListenCallback.invokeAndKeepAlive(obj);
         }
      });
      mPlayer.setOnSnapShotListener(new IPlayer.OnSnapShotListener() {
         @Override
         public void onSnapShot(Bitmap bitmap, int width, int height) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            // A random UUID name under aliyunVodPlayer/snapshot/ keeps snapshots from replacing
            // one another; dataModel.jsImage takes the bitmap and this relative path, and the path
            // it returns is what JS receives.
            String snpFilePath = "aliyunVodPlayer/snapshot/" + UUID.randomUUID().toString() + ".png";
            String imgPath = dataModel.jsImage(bitmap, snpFilePath);
            JSONObject data = new JSONObject();
            data.put("eventType", "onCaptureScreen");
            data.put("path", imgPath);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
         @Override
         public void onStateChanged(int newState) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onStateChanged");
            // newState is the player's raw integer state, passed on without mapping.
            data.put("state", newState);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnSubtitleDisplayListener(new IPlayer.OnSubtitleDisplayListener() {
         @Override
         public void onSubtitleExtAdded(int trackIndex, String subtitleUrl) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onSubtitleExtAdded");
            data.put("trackIndex", trackIndex);
            data.put("url", subtitleUrl);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }

         @Override
         public void onSubtitleShow(int trackIndex, long id, String data) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject obj = new JSONObject();
            obj.put("eventType", "onSubtitleShow");
            obj.put("trackIndex", trackIndex);
            obj.put("subtitleID", id);
            obj.put("subtitle", data);
            mVodPlayerListenCallback.invokeAndKeepAlive(obj);
         }

         @Override
         public void onSubtitleHide(int trackIndex, long id) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onSubtitleHide");
            data.put("trackIndex", trackIndex);
            data.put("subtitleID", id);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }

         // Subtitle headers produce no event, only the null check.
         @Override
         public void onSubtitleHeader(int trackIndex, String data) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
         }
      });
      mPlayer.setOnTrackReadyListener(new IPlayer.OnTrackReadyListener() {
         @Override
         public void onTrackReady(MediaInfo mediaInfo) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            // dataModel.jsTrackInfoList turns the media's track list into a JSON array, so
            // infoList follows the player's track order.
            JSONArray infoList = dataModel.jsTrackInfoList(mediaInfo.getTrackInfos());
            JSONObject data = new JSONObject();
            data.put("eventType", "onTrackReady");
            data.put("infoList", infoList);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnTrackChangedListener(new IPlayer.OnTrackChangedListener() {
         @Override
         public void onChangedSuccess(TrackInfo trackInfo) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            // A successful switch reports the new track as converted by dataModel.jsTrackInfo; the
            // failure branch below sends nothing.
            JSONObject info = dataModel.jsTrackInfo(trackInfo);
            JSONObject data = new JSONObject();
            data.put("eventType", "onTrackChanged");
            data.put("info", info);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }

         @Override
         public void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
         }
      });
      mPlayer.setOnVideoRenderedListener(new IPlayer.OnVideoRenderedListener() {
         @Override
         public void onVideoRendered(long timeMs, long pts) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onVideoRendered");
            data.put("timeMs", timeMs);
            data.put("pts", pts);
            mVodPlayerListenCallback.invokeAndKeepAlive(data);
         }
      });
      mPlayer.setOnVideoSizeChangedListener(new IPlayer.OnVideoSizeChangedListener() {
         @Override
         public void onVideoSizeChanged(int width, int height) {
            if (mVodPlayerListenCallback == null) {
               return;
            }
            JSONObject data = new JSONObject();
            data.put("eventType", "onVideoSizeChanged");
            data.put("width", width);
            data.put("height", height);
            callback.invokeAndKeepAlive(data);
         }
      });

      // This acknowledgement goes through the field, which was just set to the callback argument,
      // and keeps it alive for the events that follow.
      JSONObject data = new JSONObject();
      data.put("status", true);
      mVodPlayerListenCallback.invokeAndKeepAlive(data);
   }

   /**
    * Clears the stored callback and unregisters all fifteen listeners set by setVodPlayerListener,
    * then answers on the callback passed to this call, not the removed one.
    */
   @JSMethod(uiThread = false)
   public void removeVodPlayerListener(JSONObject options, JSCallback callback) {
      if(mVodPlayerListenCallback != null){
         mVodPlayerListenCallback = null;
      }
      mPlayer.setOnCompletionListener(null);
      mPlayer.setOnErrorListener(null);
      mPlayer.setOnInfoListener(null);
      mPlayer.setOnLoadingStatusListener(null);
      mPlayer.setOnPreparedListener(null);
      mPlayer.setOnRenderingStartListener(null);
      mPlayer.setOnSeekCompleteListener(null);
      mPlayer.setOnSeiDataListener(null);
      mPlayer.setOnSnapShotListener(null);
      mPlayer.setOnStateChangedListener(null);
      mPlayer.setOnSubtitleDisplayListener(null);
      mPlayer.setOnTrackReadyListener(null);
      mPlayer.setOnTrackChangedListener(null);
      mPlayer.setOnVideoRenderedListener(null);
      mPlayer.setOnVideoSizeChangedListener(null);
      callbackSucc(callback);
   }

   /**
    * Releases the native player and drops the reference; unlike stop, the SurfaceView stays in the
    * container. Another init is needed before any other player method.
    */
   @JSMethod(uiThread = false)
   public void destroy(JSONObject options, JSCallback callback) {
      mPlayer.release();
      mPlayer = null;
      callbackSucc(callback);
   }

   /**
    * Accepts url, path or both; url sets the media URI and path sets the cache file path on the
    * same UrlSource. Only when both are absent is the parameter error returned.
    */
   @JSMethod(uiThread = false)
   public void setUrlSource(JSONObject options, JSCallback callback) {
      if(!options.containsKey("url") && !options.containsKey("path")){
         callbackParam(callback, "url或path其中一个参数为必填");
         return;
      }

      UrlSource urlSource = new UrlSource();

      if(options.containsKey("url")){
         urlSource.setUri(options.getString("url"));
      }

      if(options.containsKey("path")){
         urlSource.setCacheFilePath(options.getString("path"));
      }

      // Setting a source does not start loading; prepare or start does that later.
      mPlayer.setDataSource(urlSource);

      callbackSucc(callback);

   }


   /**
    * All five STS fields are required; the optional configGen adds preview time, an HLS token and
    * an encrypt type. encryptType arrives as an integer and dataModel.hyEncryptType maps it to the
    * player's type, so init must have set dataModel.
    */
   @JSMethod(uiThread = false)
   public void setStsSource(JSONObject options, JSCallback callback) {

      if(!options.containsKey("vid") || !options.containsKey("accessId") || !options.containsKey("accessSecret") || !options.containsKey("token") || !options.containsKey("region")){
         callbackParam(callback, "vid、accessId、accessSecret、token和region参数为必填");
         return;
      }

      String vid = options.getString("vid");
      String accessId = options.getString("accessId");
      String accessSecret = options.getString("accessSecret");
      String token = options.getString("token");
      String region = options.getString("region");

      VidSts vidSts = new VidSts();
      vidSts.setVid(vid);
      vidSts.setAccessKeyId(accessId);
      vidSts.setAccessKeySecret(accessSecret);
      vidSts.setSecurityToken(token);
      vidSts.setRegion(region);

      if(options.containsKey("configGen")){
         JSONObject configGenJson = options.getJSONObject("configGen");
         VidPlayerConfigGen gen = new VidPlayerConfigGen();
         if(configGenJson.containsKey("previewTime")){
            gen.setPreviewTime(configGenJson.getIntValue("previewTime"));
         }
         if(configGenJson.containsKey("hlsToken")){
            gen.setMtsHlsUriToken(configGenJson.getString("hlsToken"));
         }
         if(configGenJson.containsKey("encryptType")){
            int encryptType = configGenJson.getIntValue("encryptType");
            gen.setEncryptType(dataModel.hyEncryptType(encryptType));
         }
         vidSts.setPlayConfig(gen);
      }
      mPlayer.setDataSource(vidSts);

      callbackSucc(callback);
   }

   /**
    * Builds a VidMps source from eight required fields, with vid going to the media id; a call
    * missing any one of them reports every required name in a single message.
    */
   @JSMethod(uiThread = false)
   public void setMapSource(JSONObject options, JSCallback callback) {

      if(!options.containsKey("vid") ||
              !options.containsKey("accessId") ||
              !options.containsKey("accessSecret") ||
              !options.containsKey("token") ||
              !options.containsKey("authInfo") ||
              !options.containsKey("region") ||
              !options.containsKey("playDomain") ||
              !options.containsKey("mtsHlsUriToken")){
         callbackParam(callback, "vid、accessId、accessSecret、token、authInfo、region、playDomain和mtsHlsUriToken参数为必填");
         return;
      }

      String vid = options.getString("vid");
      String accessId = options.getString("accessId");
      String accessSecret = options.getString("accessSecret");
      String token = options.getString("token");
      String authInfo = options.getString("authInfo");
      String region = options.getString("region");
      String playDomain = options.getString("playDomain");
      String mtsHlsUriToken = options.getString("mtsHlsUriToken");

      VidMps vidMps = new VidMps();
      vidMps.setMediaId(vid);
      vidMps.setAccessKeyId(accessId);
      vidMps.setAccessKeySecret(accessSecret);
      vidMps.setAuthInfo(authInfo);
      vidMps.setMediaId(vid);
      vidMps.setSecurityToken(token);
      vidMps.setRegion(region);
      vidMps.setPlayDomain(playDomain);
      vidMps.setHlsUriToken(mtsHlsUriToken);

      mPlayer.setDataSource(vidMps);

      callbackSucc(callback);
   }

   /**
    * VidAuth needs vid, playAuth and region, all as strings; no extra play config is applied here.
    */
   @JSMethod(uiThread = false)
   public void setAuthSource(JSONObject options, JSCallback callback) {

      if(!options.containsKey("vid") || !options.containsKey("playAuth") || !options.containsKey("region")){
         callbackParam(callback, "vid、playAuth和region参数为必填");
         return;
      }

      String vid = options.getString("vid");
      String region = options.getString("region");
      String playAuth = options.getString("playAuth");

      VidAuth vidAuth = new VidAuth();
      vidAuth.setVid(vid);
      vidAuth.setRegion(region);
      vidAuth.setPlayAuth(playAuth);

      mPlayer.setDataSource(vidAuth);

      callbackSucc(callback);

   }

   /**
    * Completion is not reported here but through the onPrepareDone event when a listener is
    * registered; the callback only confirms that the request was made.
    */
   @JSMethod(uiThread = false)
   public void prepare(JSONObject options, JSCallback callback) {
      mPlayer.prepare();
      callbackSucc(callback);
   }

   /**
    * Runs on the UI thread because it changes the view tree. The rect values are in dip and
    * converted with dipToPix; x and y become left and top margins, so the view is positioned from
    * the container's top-left corner. With a density of 480 dpi, rect {x: 10, y: 20, w: 200, h:
    * 100} gives margins 30 and 60 and a 600 by 300 px view.
    */
   @JSMethod(uiThread = true)
   public void start(JSONObject options, JSCallback callback) {
      if(!options.containsKey("rect")){
         callbackParam(callback, "rect参数为必填");
         return;
      }
      JSONObject params = options.getJSONObject("rect");
      int x = dipToPix(params.getIntValue("x"));
      int y = dipToPix(params.getIntValue("y"));
      int w = dipToPix(params.getIntValue("w"));
      int h = dipToPix(params.getIntValue("h"));
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
      layoutParams.setMargins(x, y,0,0);
      // A new SurfaceView is created on every call and replaces the earlier one. The player only
      // gets its output surface once the holder reports surfaceCreated, not when the view is built.
      mContainer.removeView(mPlayerView);
      mPlayerView = new SurfaceView(getContext());
      SurfaceHolder holder = mPlayerView.getHolder();
      holder.addCallback(new SurfaceHolder.Callback() {
         @Override
         public void surfaceCreated(SurfaceHolder surfaceHolder) {
            mPlayer.setSurface(surfaceHolder.getSurface());
         }

         @Override
         public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            mPlayer.surfaceChanged();
         }

         @Override
         public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            mPlayer.setSurface(null);
         }
      });
      mContainer.addView(mPlayerView,layoutParams);
      // start is called right after the view is added, before surfaceCreated has necessarily
      // fired, so the surface may reach the player after playback has begun.
      mPlayer.start();
      callbackSucc(callback);
   }

   /**
    * Moves, resizes or raises the existing SurfaceView and needs isAuth true from init. It works
    * on mPlayerView as start left it, so start has to have run and stop must not have cleared it
    * since.
    */
   @JSMethod(uiThread = true)
   public void updatePlayerView(JSONObject options, JSCallback callback) {
      if(!isAuth){
         callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
         return;
      }
      if(options.containsKey("rect")){
         JSONObject params = options.getJSONObject("rect");
         int x = dipToPix(params.getIntValue("x"));
         int y = dipToPix(params.getIntValue("y"));
         int w = dipToPix(params.getIntValue("w"));
         int h = dipToPix(params.getIntValue("h"));
         // The view is removed and added back with the new layout params rather than only updated,
         // which makes the container lay it out again at the new margins.
         mContainer.removeView(mPlayerView);
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
         layoutParams.setMargins(x, y,0,0);
         mPlayerView.setLayoutParams(layoutParams);
         mContainer.addView(mPlayerView);
      }
      // Without isFront the view keeps its place in the container's stacking order.
      boolean isFront = false;
      if(options.containsKey("isFront")){
         isFront = options.getBooleanValue("isFront");
      }
      // bringToFront only reorders the children, so requestLayout and invalidate make the
      // container lay out and redraw with the new order.
      if(isFront){
         mPlayerView.bringToFront();
         mContainer.requestLayout();
         mContainer.invalidate();
      }
      callbackSucc(callback);
   }

   @JSMethod(uiThread = false)
   public void pause(JSONObject options, JSCallback callback) {
      mPlayer.pause();
      callbackSucc(callback);
   }

   /**
    * Runs on the UI thread because it removes the view; after this, start has to be called again
    * to show video, since it builds a new SurfaceView.
    */
   @JSMethod(uiThread = true)
   public void stop(JSONObject options, JSCallback callback) {
      mPlayer.stop();
      mContainer.removeView(mPlayerView);
      mPlayerView = null;
      callbackSucc(callback);
   }

   /**
    * position is read as a long and passed straight to seekTo. Without a mode the seek is
    * Inaccurate; a given integer mode is mapped by dataModel.hySeekMode. Completion arrives later
    * as the onSeekEnd event.
    */
   @JSMethod(uiThread = false)
   public void seekToTime(JSONObject options, JSCallback callback) {
      if(!options.containsKey("position")){
         callbackParam(callback, "position参数为必填");
         return;
      }
      long seekto = options.getLongValue("position");
      IPlayer.SeekMode seekMode = IPlayer.SeekMode.Inaccurate;
      if(options.containsKey("mode")){
         int mode = options.getIntValue("mode");
         seekMode = dataModel.hySeekMode(mode);
      }
      mPlayer.seekTo(seekto, seekMode);
      callbackSucc(callback);
   }


   /**
    * dataModel.jsMediaInfo converts the player's current MediaInfo into the JSON sent back under
    * info.
    */
   @JSMethod(uiThread = false)
   public void getMediaInfo(JSONObject options, JSCallback callback) {
      MediaInfo mediaInfo = mPlayer.getMediaInfo();
      JSONObject info = dataModel.jsMediaInfo(mediaInfo);
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("info", info);
      callback.invoke(data);
   }


   /**
    * index is a position in the media's track list, and the player is then told the chosen track's
    * own getIndex value, which need not equal that position. An index at or past the list size
    * selects nothing, yet the call still answers with success.
    */
   @JSMethod(uiThread = false)
   public void selectTrack(JSONObject options, JSCallback callback) {
      if(!options.containsKey("index")){
         callbackParam(callback, "index参数为必填");
         return;
      }
      int index = options.getIntValue("index");
      MediaInfo mediaInfo = mPlayer.getMediaInfo();
      List<TrackInfo> trackInfos = mediaInfo.getTrackInfos();
      TrackInfo trackInfo = index < trackInfos.size() ? trackInfos.get(index) : null;
      if (trackInfo != null) {
         mPlayer.selectTrack(trackInfo.getIndex());
      }
      callbackSucc(callback);
   }

   @JSMethod(uiThread = false)
   public void getCacheFilePath(JSONObject options, JSCallback callback) {

      if(!options.containsKey("url")){
         callbackParam(callback, "url参数为必填");
         return;
      }
      String url = options.getString("url");
      // For url the player computes the cache file path it would use; the path is returned as is.
      String path = mPlayer.getCacheFilePath(url);

      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("path", path);
      callback.invoke(data);
   }

   /**
    * Looks up the cache path for a vid stream by format, definition and preview time; previewTime
    * is read as an int and is also required.
    */
   @JSMethod(uiThread = false)
   public void getCacheFilePathWithVid(JSONObject options, JSCallback callback) {
      if(!options.containsKey("vid") ||
              !options.containsKey("format") ||
              !options.containsKey("definition") ||
              !options.containsKey("previewTime")){
         callbackParam(callback, "vid、format和definition参数为必填");
         return;
      }

      String vid = options.getString("vid");
      String format = options.getString("format");
      String definition = options.getString("definition");
      int previewTime = options.getIntValue("previewTime");
      String path = mPlayer.getCacheFilePath(vid, format, definition, previewTime);

      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("path", path);
      callback.invoke(data);
   }

   @JSMethod(uiThread = false)
   public void setPreferPlayerName(JSONObject options, JSCallback callback) {
      if(!options.containsKey("name")){
         callbackParam(callback, "name参数为必填");
         return;
      }
      String name = options.getString("name");
      mPlayer.setPreferPlayerName(name);
      callbackSucc(callback);
   }

   /**
    * bandWidth is read as an int and passed unchanged; no range check is applied here.
    */
   @JSMethod(uiThread = false)
   public void setDefaultBandWidth(JSONObject options, JSCallback callback) {
      if(!options.containsKey("bandWidth")){
         callbackParam(callback, "bandWidth参数为必填");
         return;
      }
      int bandWidth = options.getIntValue("bandWidth");
      mPlayer.setDefaultBandWidth(bandWidth);
      callbackSucc(callback);
   }

   @JSMethod(uiThread = false)
   public void setMaxAccurateSeekDelta(JSONObject options, JSCallback callback) {
      if(!options.containsKey("delta")){
         callbackParam(callback, "delta参数为必填");
         return;
      }
      int delta = options.getIntValue("delta");
      mPlayer.setMaxAccurateSeekDelta(delta);
      callbackSucc(callback);
   }


   /**
    * Adds an external subtitle by URL; the player's onSubtitleExtAdded event later reports the
    * track index it was given.
    */
   @JSMethod(uiThread = false)
   public void addExtSubtitle(JSONObject options, JSCallback callback) {
      if(!options.containsKey("url")){
         callbackParam(callback, "url参数为必填");
         return;
      }
      String url = options.getString("url");
      mPlayer.addExtSubtitle(url);
      callbackSucc(callback);
   }

   /**
    * Same lookup as selectTrack: index is a list position and the track's own index goes to the
    * player. A missing enable key reads as false through fastjson's getBooleanValue, so the
    * subtitle is turned off; an index past the list does nothing but still reports success.
    */
   @JSMethod(uiThread = false)
   public void selectExtSubtitle(JSONObject options, JSCallback callback) {
      if(!options.containsKey("index")){
         callbackParam(callback, "index参数为必填");
         return;
      }
      int index = options.getIntValue("index");
      MediaInfo mediaInfo = mPlayer.getMediaInfo();
      List<TrackInfo> trackInfos = mediaInfo.getTrackInfos();
      if (index < trackInfos.size()) {
         TrackInfo subtitleTrackInfo = trackInfos.get(index);
         Boolean enable = options.getBooleanValue("enable");
         mPlayer.selectExtSubtitle(subtitleTrackInfo.getIndex(), enable);
      }
      callbackSucc(callback);
   }


   /**
    * The integer type is mapped to TrackInfo.Type by dataModel.hyTrackType, and the current track
    * of that type is converted back with jsTrackInfo.
    */
   @JSMethod(uiThread = false)
   public void getCurrentTrack(JSONObject options, JSCallback callback) {
      if(!options.containsKey("type")){
         callbackParam(callback, "type参数为必填");
         return;
      }
      int type = options.getIntValue("type");
      TrackInfo.Type hyType = dataModel.hyTrackType(type);
      TrackInfo trackInfo = mPlayer.currentTrack(hyType);
      JSONObject info = dataModel.jsTrackInfo(trackInfo);

      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("info", info);
      callback.invoke(data);
   }

   /**
    * Both index and time are required and are passed as ints to the player unchanged.
    */
   @JSMethod(uiThread = false)
   public void setStreamDelayTime(JSONObject options, JSCallback callback) {
      if(!options.containsKey("index") || !options.containsKey("time")){
         callbackParam(callback, "index和time参数为必填");
         return;
      }

      int index = options.getIntValue("index");
      int time = options.getIntValue("time");
      mPlayer.setStreamDelayTime(index,time);
      callbackSucc(callback);
   }


   @JSMethod(uiThread = false)
   public void setTraceId(JSONObject options, JSCallback callback) {
      if(!options.containsKey("traceId")){
         callbackParam(callback, "traceId参数为必填");
         return;
      }
      String traceId = options.getString("traceId");
      mPlayer.setTraceId(traceId);
      callbackSucc(callback);
   }


   /**
    * Reports the player's duration as a long without converting units.
    */
   @JSMethod(uiThread = false)
   public void getDuration(JSONObject options, JSCallback callback) {
      long duration = mPlayer.getDuration();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("duration", duration);
      callback.invoke(data);
   }


   /**
    * enable is read as a primitive boolean and boxed, so the value is never null when it reaches
    * the player.
    */
   @JSMethod(uiThread = false)
   public void setEnableHardwareDecoder(JSONObject options, JSCallback callback) {
      if(!options.containsKey("enable")){
         callbackParam(callback, "enable参数为必填");
         return;
      }
      Boolean enable = options.getBooleanValue("enable");
      mPlayer.enableHardwareDecoder(enable);
      callbackSucc(callback);
   }


   /**
    * Returns the player's current auto-play flag; setAutoPlay below changes it.
    */
   @JSMethod(uiThread = false)
   public void getAutoPlay(JSONObject options, JSCallback callback) {
      Boolean isAutoPlay = mPlayer.isAutoPlay();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("isAutoPlay", isAutoPlay);
      callback.invoke(data);
   }


   @JSMethod(uiThread = false)
   public void setAutoPlay(JSONObject options, JSCallback callback) {
      if(!options.containsKey("isAutoPlay")){
         callbackParam(callback, "isAutoPlay参数为必填");
         return;
      }
      Boolean autoPlay = options.getBooleanValue("isAutoPlay");
      mPlayer.setAutoPlay(autoPlay);
      callbackSucc(callback);
   }


   @JSMethod(uiThread = false)
   public void getLoop(JSONObject options, JSCallback callback) {
      Boolean isLoop = mPlayer.isLoop();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("isLoop", isLoop);
      callback.invoke(data);
   }

   /**
    * Loop state is forwarded as given; when looping is on, each restart shows up as an
    * onLoopingStart event.
    */
   @JSMethod(uiThread = false)
   public void setLoop(JSONObject options, JSCallback callback) {
      if(!options.containsKey("isLoop")){
         callbackParam(callback, "isLoop参数为必填");
         return;
      }
      Boolean isLoop = options.getBooleanValue("isLoop");
      mPlayer.setLoop(isLoop);
      callbackSucc(callback);
   }


   @JSMethod(uiThread = false)
   public void getMute(JSONObject options, JSCallback callback) {
      Boolean isMute = mPlayer.isMute();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("isMute", isMute);
      callback.invoke(data);
   }


   /**
    * isMute is required; any value fastjson cannot read as true arrives as false.
    */
   @JSMethod(uiThread = false)
   public void setMute(JSONObject options, JSCallback callback) {
      if(!options.containsKey("isMute")){
         callbackParam(callback, "isMute参数为必填");
         return;
      }
      Boolean isMute = options.getBooleanValue("isMute");
      mPlayer.setMute(isMute);
      callbackSucc(callback);
   }


   /**
    * Playback speed is reported as a float under the key rate; setRate writes it back through
    * setSpeed.
    */
   @JSMethod(uiThread = false)
   public void getRate(JSONObject options, JSCallback callback) {
      float rate = mPlayer.getSpeed();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("rate", rate);
      callback.invoke(data);
   }


   @JSMethod(uiThread = false)
   public void setRate(JSONObject options, JSCallback callback) {
      if(!options.containsKey("rate")){
         callbackParam(callback, "rate参数为必填");
         return;
      }
      float rate = options.getFloatValue("rate");
      mPlayer.setSpeed(rate);
      callbackSucc(callback);
   }


   /**
    * Only asks the player for a frame; the image path is delivered later through the
    * onCaptureScreen event, which needs a listener registered with setVodPlayerListener.
    */
   @JSMethod(uiThread = false)
   public void snapshot(JSONObject options, JSCallback callback) {
      mPlayer.snapshot();
      callbackSucc(callback);
   }


   /**
    * The getters and setters for mirror, rotation and scale mode share a pattern: dataModel's js*
    * methods turn the player enum into the integer sent to JS, and its hy* methods turn a JS
    * integer back into the enum.
    */
   @JSMethod(uiThread = false)
   public void getMirrorMode(JSONObject options, JSCallback callback) {
      IPlayer.MirrorMode mode =  mPlayer.getMirrorMode();
      int modeInt = dataModel.jsMirrorMode(mode);
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("mode", modeInt);
      callback.invoke(data);
   }

   @JSMethod(uiThread = false)
   public void setMirrorMode(JSONObject options, JSCallback callback) {
      if(!options.containsKey("mode")){
         callbackParam(callback, "mode参数为必填");
         return;
      }
      int modeInt = options.getIntValue("mode");
      IPlayer.MirrorMode mode = dataModel.hyMirrorMode(modeInt);
      mPlayer.setMirrorMode(mode);
      callbackSucc(callback);
   }


   /**
    * Unlike getRotationMode, this reports the video's own rotation as a raw integer from the
    * player, with no mapping.
    */
   @JSMethod(uiThread = false)
   public void getRotation(JSONObject options, JSCallback callback) {
      int mode = mPlayer.getVideoRotation();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("rotation", mode);
      callback.invoke(data);
   }


   @JSMethod(uiThread = false)
   public void getRotationMode(JSONObject options, JSCallback callback) {
      IPlayer.RotateMode mode =  mPlayer.getRotateMode();
      int modeInt = dataModel.jsRotationMode(mode);
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("mode", modeInt);
      callback.invoke(data);
   }

   @JSMethod(uiThread = false)
   public void setRotationMode(JSONObject options, JSCallback callback) {
      if(!options.containsKey("mode")){
         callbackParam(callback, "mode参数为必填");
         return;
      }
      int modeInt = options.getIntValue("mode");
      IPlayer.RotateMode mode = dataModel.hyRotationMode(modeInt);
      mPlayer.setRotateMode(mode);
      callbackSucc(callback);
   }


   @JSMethod(uiThread = false)
   public void getScalingMode(JSONObject options, JSCallback callback) {
      IPlayer.ScaleMode mode =  mPlayer.getScaleMode();
      int modeInt = dataModel.jsScaleMode(mode);
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("mode", modeInt);
      callback.invoke(data);
   }


   @JSMethod(uiThread = false)
   public void setScalingMode(JSONObject options, JSCallback callback) {
      if(!options.containsKey("mode")){
         callbackParam(callback, "mode参数为必填");
         return;
      }
      int modeInt = options.getIntValue("mode");
      IPlayer.ScaleMode mode = dataModel.hyScaleMode(modeInt);
      mPlayer.setScaleMode(mode);
      callbackSucc(callback);
   }

   @JSMethod(uiThread = false)
   public void getVolume(JSONObject options, JSCallback callback) {
      float volume = mPlayer.getVolume();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("volume", volume);
      callback.invoke(data);
   }


   /**
    * volume is read as a float and passed unchanged; no range check is applied here.
    */
   @JSMethod(uiThread = false)
   public void setVolume(JSONObject options, JSCallback callback) {
      if(!options.containsKey("volume")){
         callbackParam(callback, "volume参数为必填");
         return;
      }

      float volume = options.getFloatValue("volume");
      mPlayer.setVolume(volume);
      callbackSucc(callback);
   }


   /**
    * Reports the decoded video's height in pixels from the player, not the SurfaceView's size;
    * getWidth does the same for width.
    */
   @JSMethod(uiThread = false)
   public void getHeight(JSONObject options, JSCallback callback) {
      int height = mPlayer.getVideoHeight();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("height", height);
      callback.invoke(data);
   }

   @JSMethod(uiThread = false)
   public void getWidth(JSONObject options, JSCallback callback) {
      int width = mPlayer.getVideoWidth();
      JSONObject data = new JSONObject();
      data.put("status", true);
      data.put("width", width);
      callback.invoke(data);
   }


   /**
    * Returns true below API 23, where permissions are granted at install. Otherwise it gathers
    * whichever of the four permissions are missing, asks for all of them in one request and
    * returns false; the outcome is not awaited, so a later call has to check again. The context
    * must be an Activity for the cast to succeed.
    */
   private Boolean checkPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         List<String> needRequestPermissionList = new ArrayList<>();
         if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         }
         if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.CAMERA);
         }
         if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.RECORD_AUDIO);
         }
         if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
         }

         if (needRequestPermissionList.size() != 0) {
            ActivityCompat.requestPermissions((Activity) getContext(), needRequestPermissionList.toArray(new String[0]), 0x1000);
            return false;
         }

      }
      return true;
   }


   /**
    * Scales by densityDpi over DisplayMetrics.DENSITY_DEFAULT (160) and truncates toward zero: at
    * 480 dpi, 25 dip becomes 75 px; at 240 dpi, 25 dip gives 37.5, which truncates to 37.
    */
   public int dipToPix(int dip){
      DisplayMetrics dm = new DisplayMetrics();
      ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
      return (int) (dip * ((float)dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
   }


   /**
    * Every parameter error in this component goes through here, sent with invoke, so the JS
    * callback fires once.
    */
   private void callbackParam(JSCallback callback, int code, String msg){
      JSONObject result = new JSONObject();
      result.put("code", code);
      result.put("msg", msg);
      callback.invoke(result);
   }

   /**
    * Uses the fixed code 110, which is what every missing-argument reply carries.
    */
   private void callbackParam(JSCallback callback, String msg){
      callbackParam(callback, 110, msg);
   }

   /**
    * keepAlive picks invokeAndKeepAlive, which lets the JS callback be called again, over invoke,
    * which fires it only once.
    */
   private void callbackSucc(JSCallback callback, Boolean status, Boolean keepAlive){
      JSONObject result = new JSONObject();
      result.put("status", status);
      if(keepAlive){
         callback.invokeAndKeepAlive(result);
      }else{
         callback.invoke(result);
      }
   }

   private void callbackSucc(JSCallback callback, Boolean status){
      callbackSucc(callback, status, false);
   }

   /**
    * The plain {status: true} one-shot reply that most JS methods send after calling the player.
    */
   private void callbackSucc(JSCallback callback){
      callbackSucc(callback, true, false);
   }

   private void callbackFail(JSCallback callback, int code, String msg){
      JSONObject result = new JSONObject();
      result.put("code", code);
      result.put("msg", msg);
      callback.invoke(result);
   }

   /**
    * Uses the fixed code 911; the reply has the same {code, msg} shape as the parameter error.
    */
   private void callbackFail(JSCallback callback, String msg){
      callbackFail(callback, 911, msg);
   }
}
