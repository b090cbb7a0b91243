/*
 * Exposes an Aliyun VOD player view as a uni-app component: template attributes and JS calls are
 * forwarded to an AliyunVodPlayerView, and its player and control callbacks come back to script as
 * named events. The component registers itself as every listener when the host view is built. It
 * then keeps only a little state: the last reported playback position, the cached track list from
 * the definition menu, the autoPlay flag and the window mode. Orientation handling reads the
 * current configuration after each layout and moves the view between its parent and the activity's
 * decor view when window mode is on.
 */
package com.aliyun.player.uniplugin.component

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.AliPlayer
import com.aliyun.player.IPlayer
import com.aliyun.player.alivcplayerexpand.constants.GlobalPlayerConfig
import com.aliyun.player.alivcplayerexpand.view.choice.AlivcShowMoreDialog
import com.aliyun.player.alivcplayerexpand.view.control.ControlView
import com.aliyun.player.alivcplayerexpand.view.quality.QualityItem
import com.aliyun.player.alivcplayerexpand.widget.AliyunVodPlayerView
import com.aliyun.player.aliyunplayerbase.view.tipsview.OnTipsViewBackClickListener
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.bean.InfoBean
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.nativeclass.TrackInfo
import com.aliyun.player.source.StsInfo
import com.aliyun.player.source.UrlSource
import com.aliyun.player.source.VidAuth
import com.aliyun.player.uniplugin.R
import com.aliyun.player.uniplugin.utils.DanmakuUtil
import com.aliyun.player.uniplugin.utils.DisplayUtils
import com.aliyun.player.uniplugin.utils.PlayerSourceUtil
import com.taobao.weex.WXSDKManager
import com.taobao.weex.utils.WXUtils

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import io.dcloud.feature.uniapp.ui.component.UniVContainer

import kotlin.math.max

/**
 * Acts as the single listener for all player, control view and tips view callbacks, so each
 * callback can be turned into an event with fireEvent.
 */
class SnAliyunPlayerVodVideoComponent(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : UniVContainer<FrameLayout>(instance, parent, componentData),IPlayer.OnInfoListener
    , IPlayer.OnLoadingStatusListener, IPlayer.OnCompletionListener, IPlayer.OnErrorListener, IPlayer.OnPreparedListener, IPlayer.OnStateChangedListener,
    IPlayer.OnTrackChangedListener, AliPlayer.OnVerifyTimeExpireCallback
    , AliyunVodPlayerView.OnScreenBrightnessListener
    , AliyunVodPlayerView.OnPlayStateBtnClickListener
    , AliyunVodPlayerView.OnPlayNextBtnClickListener
    , AliyunVodPlayerView.OnBackListener
    , OnTipsViewBackClickListener
    , ControlView.OnTrackInfoClickListener
    , ControlView.OnControlViewHideListener
    , ControlView.OnDanmuInputFinishListener{

    // Holds the track list last delivered by onDefinitionClick, so that the indices passed to
    // selectVodTrack match the order shown in that menu.
    private val vodTrackList = ArrayList<TrackInfo>()

    private var autoPlay = false

    // Takes autoPlay from the initial attributes; the AUTO_PLAY prop setter later overwrites both
    // this field and the view's flag.
    init {
        if (componentData.attrs.containsKey(AUTO_PLAY)) {
            autoPlay = WXUtils.getBoolean(componentData.attrs[AUTO_PLAY], false)
        }
    }


    // Looks the view up in hostView on every access instead of caching it, so it only works once
    // the host view has been inflated.
    private val playerView: AliyunVodPlayerView
        get() = hostView.findViewById<AliyunVodPlayerView>(R.id.player)

    // Child components of this container are placed inside the view with id real, not directly in
    // the host FrameLayout.
    override fun getRealView(): ViewGroup {
        return hostView.findViewById<ViewGroup>(R.id.real)
    }

    // Inflates the player layout and makes this component the listener for every callback.
    // Listeners on the control view, such as screen mode, settings and progress, are lambdas that
    // emit events directly, with the payload wrapped by newParams.
    override fun initComponentHostView(context: Context): FrameLayout {
        val v = (View.inflate(context, R.layout.aliplayer_temp, null)) as FrameLayout
        val player: AliyunVodPlayerView = v.findViewById(R.id.player)
        player.isAutoPlay = autoPlay
        player.setOnBackListener(this)
        player.setOnPreparedListener(this)
        player.setOnStateChangeListener(this)
        player.setOnInfoListener(this)
        player.setOnLoadingListener(this)
        player.setOnTrackChangedListener(this)
        player.setOnPlayStateBtnClickListener(this)
        player.setOnPlayNextBtnClickListener(this)
        player.setOnTrackInfoClickListener(this)
        player.setOnErrorListener(this)
        player.setOnCompletionListener(this)
        player.setOnScreenBrightness(this)
        player.setOnControlViewHideListener(this)
        player.setOutOnVerifyTimeExpireCallback(this)
        player.setOnTipsViewBackClickListener(this)

        player.setOnScreenModeClickListener {
            fireEvent("screenmodeclick",newParams(
                mapOf("mode" to player.screenMode.name)
            ))
        }
        player.controlView.setOnDanmuInputFinishListener(this)
        player.controlView.setOnSettingClickListener{
            fireEvent("settingclick")
        }
        player.controlView.setOnProgressChangeListener { progress, currentTime ->
            fireEvent("progresschange",newParams(mapOf(
                "progress" to progress,"currentTime" to currentTime
            )))
        }

        // Starts with the system brightness setting, read by getCurrentBrightValue.
        player.setScreenBrightness(getCurrentBrightValue())
        // This is a static config field, so enabling accurate seeking here affects every player in
        // the process, not just this one.
        GlobalPlayerConfig.PlayConfig.mEnableAccurateSeekModule = true

        return v
    }

    // Hides the more, screenshot and next buttons by default; only next can be turned back on from
    // script through setNextDisable.
    override fun onHostViewInitialized(host: FrameLayout) {
        super.onHostViewInitialized(host)
        this.setBackgroundColor("#000000")
        playerView.controlView?.setMoreDisable(true)
        playerView.controlView?.setScreenShotDisable(true)
        playerView.controlView?.setNextDisable(true)
        // A component created while the device is already in landscape switches to full screen at
        // once, without waiting for an orientation call.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen()
        }

    }

    private var url:String? = null

    // An empty url is ignored, and a url equal to the current one returns early so the same source
    // is not loaded twice.
    @UniComponentProp(name = URL)
    fun setUrl(url: String) {
        if (!TextUtils.isEmpty(url)) {
            if (url == this.url) {
                return
            }
            // Any value that is not an http, https or file URL, such as a bundle-relative path, is
            // resolved with the instance's file rewrite; if the rewrite returns null, the raw
            // string is used as is.
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                val uri = instance.rewriteUri(Uri.parse(url), "file")
                if (uri != null) {
                    this.url = uri.toString()
                }else{
                    this.url = url
                }
            } else {
                this.url = url
            }
            // Every accepted url is loaded as a UrlSource through setLocalSource.
            val source = UrlSource()
            source.setUri(this.url)
            playerView.setLocalSource(source)
        }
    }

    // Builds the source from the script's JSON with PlayerSourceUtil; the field mapping lives
    // there.
    @UniJSMethod
    fun setVidSts(vidSts: JSONObject) {
        val stsInfo = PlayerSourceUtil.createVidSts(vidSts)
        playerView.setVidSts(stsInfo)
    }

    @UniJSMethod
    fun setVidMps(vidMps: JSONObject) {
        val mpsInfo = PlayerSourceUtil.createVidMps(vidMps)
        playerView.setVidMps(mpsInfo)
    }

    @UniJSMethod
    fun setVidAuth(vidAuth: JSONObject) {
        val authInfo: VidAuth = PlayerSourceUtil.createVidAuth(vidAuth)
        playerView.setAuthInfo(authInfo)
    }

    @UniJSMethod
    fun setLiveSts(liveSts: JSONObject) {
        val liveStsInfo = PlayerSourceUtil.createLiveSts(liveSts)
        playerView.setLiveStsDataSource(liveStsInfo)
    }

    @UniJSMethod
    fun updateStsInfo(vidSts: JSONObject) {
        // Round-trips the JSON through fastjson into an StsInfo bean, so the keys must match that
        // bean's property names.
        playerView.updateStsInfo(JSON.parseObject(vidSts.toJSONString(), StsInfo::class.java))
    }

    @UniJSMethod
    fun updateAuthInfo(vidAuth: JSONObject) {
        val authInfo = PlayerSourceUtil.createVidAuth(vidAuth)
        playerView.updateAuthInfo(authInfo)
    }

    @UniComponentProp(name = COVER_URI)
    fun setCoverUri(coverUri: String?) {
        playerView.setCoverUri(coverUri)
    }

    @UniComponentProp(name = AUTO_PLAY)
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        playerView.isAutoPlay = autoPlay
    }

    @UniComponentProp(name = TITLE)
    fun setTitle(title: String) {
        playerView.controlView.setCustomTitle(title)
    }

    @UniComponentProp(name = THEME)
    fun setTheme(theme: String) {
        playerView.controlView.setTheme(theme)
    }

    @UniComponentProp(name = DANMU_HINT)
    fun setDanmuHint(hint: String) {
        playerView.controlView.setDanmuHint(hint)
    }

    // When true, changeOrientation moves the host view into the activity's decor view in landscape
    // so it covers the whole window.
    private var useWindow = false

    @UniComponentProp(name = KEY_WINDOW)
    fun setWindow(useWindow: Boolean) {
        this.useWindow = useWindow
    }

    @UniComponentProp(name = CONTROLS)
    fun changeControls(controls: Boolean) {
        playerView.controlView.setControls(controls)
    }

    @UniJSMethod
    fun setScaleMode(mode: String) {
        // The string must exactly match an IPlayer.ScaleMode constant name; any other value makes
        // valueOf throw IllegalArgumentException.
        playerView.scaleMode = IPlayer.ScaleMode.valueOf(mode)
    }

    @UniJSMethod
    fun setMirrorMode(mode: String) {
        // Same as setScaleMode: the string must be an exact IPlayer.MirrorMode constant name, or
        // valueOf throws.
        playerView.renderMirrorMode = IPlayer.MirrorMode.valueOf(mode)
    }

    @UniJSMethod
    fun setDisableGesture(disable: Boolean) {
        playerView.isDisableGesture = disable
    }

    @UniJSMethod
    fun setDanmuDisable(disable: Boolean){
        playerView?.controlView?.setDanmuDisable(disable)
    }

    @UniJSMethod
    fun setNextDisable(disable: Boolean){
        playerView?.controlView?.setNextDisable(disable)
    }

    @UniJSMethod
    fun setSecure(secure: Boolean) {
        playerView.setSecure(secure)
    }

    @UniJSMethod
    fun prepare() {
        playerView.prepare()
    }

    @UniJSMethod
    fun prepareAndPlay() {
        playerView.prepareAndPlay()
    }

    @UniJSMethod
    fun play() {
        playerView.start()
    }

    @UniJSMethod
    fun pause() {
        playerView.pause()
    }

    @UniJSMethod
    fun getPlayerState(callback: UniJSCallback) {
        callback.invoke(playerView.playerState)
    }

    // Updated only by onInfo when a CurrentPosition info arrives, so it stays 0 until playback
    // reports progress.
    private var position = 0L
    // Returns the cached position rather than asking the player.
    @UniJSMethod
    fun getPosition(callback: UniJSCallback?) {
        callback?.invoke(position)
    }

    @UniJSMethod
    fun seekTo(custom: JSONObject) {
        // fastjson's getIntValue returns 0 for a missing key, so a call without position seeks to
        // the start.
        val position = custom.getIntValue("position")
        playerView.seekTo(position)
    }

    // Acts on the orientation the configuration reports now, not as a toggle. onFinishLayout calls
    // it after each layout, so the view follows rotation without an explicit script call.
    @UniJSMethod
    fun changeOrientation() {
        val activity = context as Activity
        when(context.resources.configuration.orientation){
            Configuration.ORIENTATION_LANDSCAPE->{
                //横屏
                enterFullScreen()
                // The view is removed from both the component's parent and the decor view before
                // being added, because addView fails for a child that already has a parent;
                // removing it from the decor view first also keeps repeated layouts from adding it
                // twice.
                if(useWindow){
                    (activity.window.decorView as ViewGroup).apply {
                        this@SnAliyunPlayerVodVideoComponent.parent.realView.removeView(hostView)
                        removeView(hostView)
                        addView(hostView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                }
                // The devices listed in isStrangePhone skip the window fullscreen flag and the
                // immersive system UI flags.
                if(!isStrangePhone()){
                    activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    playerView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
                //适配刘海屏
                val safeInsetLeft = DisplayUtils.getSafeInsetLeft(context)
                val safeInsetTop = DisplayUtils.getSafeInsetTop(context)
                val safeInsetRight = DisplayUtils.getSafeInsetRight(context)
                val safeInsetBottom = DisplayUtils.getSafeInsetBottom(context)
                // Uses the larger inset on each axis for both sides so the controls stay centred;
                // for example, left 0 and right 88 give padding 88 on the left and on the right.
                val safeLeft = max(safeInsetLeft, safeInsetRight)
                val safeTop = max(safeInsetTop, safeInsetBottom)
                playerView.controlView.setChildPadding(safeLeft, safeTop, safeLeft, safeTop)
            }
            Configuration.ORIENTATION_PORTRAIT->{
                //竖屏
                exitFullScreen()
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // The view goes back into the component parent at index 0 only if it is detached
                // or sits somewhere else, such as the decor view after landscape.
                if(useWindow &&
                    (hostView.parent == null || hostView.parent != parent.realView)){
                    (hostView.parent as? ViewGroup)?.removeView(hostView)
                    parent.addSubView(hostView,0)
                }
                playerView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                playerView.controlView.setChildPadding(0, 0, 0, 0)
            }
            else->{}
        }
    }

    // Every completed layout pass re-applies the orientation state, which is what moves the view
    // in and out of window mode.
    override fun onFinishLayout() {
        super.onFinishLayout()
        Log.d("VodPlayer","onFinishLayout")
        changeOrientation()
    }

    @UniJSMethod
    fun setDanmu(url: String) {
        playerView.setmDanmaku(url)
    }

    @UniJSMethod
    fun sendDanmu(danmu: JSONObject) {
        // DanmakuUtil turns the JSON into a danmaku item; sendDanmu passes it to sendDanmaku,
        // while addDanmu passes it to addCustomDanmaku.
        val barrage = DanmakuUtil.parse(danmu)
        playerView.sendDanmaku(barrage)
    }

    @UniJSMethod
    fun addDanmu(danmu: JSONObject) {
        val barrage = DanmakuUtil.parse(danmu)
        playerView.addCustomDanmaku(barrage)
    }

    // The cached menu list is tried first. If idx is outside it, the index is used against the
    // media info's VOD tracks instead; if it fits neither list, nothing happens. For example, with
    // 3 cached tracks, idx 2 selects the third cached track.
    @UniJSMethod
    fun selectVodTrack(idx: Int) {
        if (vodTrackList.size > idx) {
            playerView.selectTrack(vodTrackList[idx])
            return
        }
        val list = playerView.mediaInfo.trackInfos
                .filter { it.type == TrackInfo.Type.TYPE_VOD }
        if (list.size > idx) {
            playerView.selectTrack(list[idx])
            return
        }
    }

    @UniJSMethod
    fun getDuration(callback: UniJSCallback) {
        callback.invoke(playerView.duration)
    }

    @UniJSMethod
    fun getSpeed(callback: UniJSCallback) {
        callback.invoke(playerView.currentSpeed)
    }

    @UniJSMethod
    fun setSpeed(speed: Float) {
        playerView.currentSpeed = speed
    }

    @UniJSMethod
    fun getVolume(callback: UniJSCallback) {
        callback.invoke(playerView.currentVolume)
    }

    @UniJSMethod
    fun setVolume(volume: Float) {
        playerView.currentVolume = volume
    }

    @UniJSMethod
    fun setMute(mute: Boolean) {
        playerView.setMute(mute)
    }

    // Also called from onHostViewInitialized and changeOrientation; script and rotation share the
    // same switch.
    @UniJSMethod
    fun enterFullScreen() {
        playerView.changedToLandForwardScape(true)
    }

    @UniJSMethod
    fun exitFullScreen() {
        playerView.changedToPortrait(true)
    }

    override fun onActivityStop() {
        playerView.onStop()
    }

    // Stops playback before destroying the view, the same stop that onActivityStop performs.
    override fun onActivityDestroy() {
        playerView.onStop()
        playerView.onDestroy()
    }

    // Matches device codenames, ignoring case, and for two of them the manufacturer too;
    // changeOrientation uses the result to skip fullscreen window flags.
    private fun isStrangePhone(): Boolean {
        return "mx5".equals(Build.DEVICE, ignoreCase = true)
                || "Redmi Note2".equals(Build.DEVICE, ignoreCase = true)
                || "Z00A_1".equals(Build.DEVICE, ignoreCase = true)
                || "hwH60-L02".equals(Build.DEVICE, ignoreCase = true)
                || "hermes".equals(Build.DEVICE, ignoreCase = true)
                || "V4".equals(Build.DEVICE, ignoreCase = true) && "Meitu".equals(Build.MANUFACTURER, ignoreCase = true)
                || "m1metal".equals(Build.DEVICE, ignoreCase = true) && "Meizu".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    // Both the player's back button and the tips view's back button emit the same back event, so
    // script cannot tell them apart.
    override fun onBack() {
        fireEvent("back")
    }

    override fun onBackClick() {
        fireEvent("back")
    }

    override fun onPrepared() {
        fireEvent("prepared")
    }

    override fun onStateChanged(state: Int) {
        fireEvent("statechanged",newParams(mapOf("state" to state)))
    }

    override fun onLoadingBegin() {
        fireEvent("loadingbegin")
    }

    override fun onLoadingProgress(percent: Int, netSpeed: Float) {
        fireEvent("loadingprogress",newParams(mapOf(
            "percent" to percent,"netSpeed" to netSpeed
        )))
    }

    override fun onLoadingEnd() {
        fireEvent("loadingend")
    }

    override fun onPlayBtnClick(playerState: Int) {
        fireEvent("playbtnclick", newParams(
            mapOf("state" to playerState)
        ))
    }

    override fun onNextClick() {
        fireEvent("nextclick")
    }

    // Caches the position before emitting so getPosition can answer without asking the player.
    // Every info code is also forwarded by name, with a null message sent as an empty string.
    override fun onInfo(infoBean: InfoBean) {
        if (infoBean.code == InfoCode.CurrentPosition) {
            position = infoBean.extraValue
        }
        // Any exception from building or firing the event is printed and swallowed, so a failed
        // emit does not reach the player's callback thread.
        try {
            fireEvent("info", newParams(
                mapOf(
                    "code" to infoBean.code.name
                    ,"value" to infoBean.extraValue
                    ,"msg" to if(infoBean.extraMsg == null) "" else infoBean.extraMsg
                )
            ))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onError(error: ErrorInfo?) {
        // A null error emits no event at all.
        if(error != null){
            fireEvent("error", newParams(
                mapOf(
                    "code" to error.code.name
                    ,"msg" to error.msg
                    ,"extra" to error.extra
                )
            ))
        }
    }

    override fun onCompletion() {
        fireEvent("completion")
    }

    // Wraps the payload under a detail key, so script reads event.detail.x. A null detail gives an
    // empty map, and fireEvent then receives an empty parameter map.
    private fun newParams(detail:Map<String,Any?>?):Map<String,Any?>{
        val map = mutableMapOf<String,Any?>()
        return if(detail != null){
            map["detail"] = detail
            map
        }else map
    }

    // Applies the same value to the player overlay and to the activity window, so the gesture
    // changes real screen brightness.
    override fun onScreenBrightness(brightness: Int) {
        playerView.setScreenBrightness(brightness)
        setWindowBrightness(brightness)
    }

    // Reads the system brightness setting (0 to 255, defaulting to 255 when absent) as a percent;
    // any exception while reading gives 0.
    private fun getCurrentBrightValue(): Int {
        val contentResolver = context.contentResolver
        return try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    private fun setWindowBrightness(brightness: Int) {
        val window: Window? = (context as Activity).window
        val lp: WindowManager.LayoutParams? = window?.attributes
        // Window brightness is a fraction, so the value is divided by 100; for example, 50 becomes
        // 0.5f.
        lp?.screenBrightness = brightness / 100.0f
        window?.attributes = lp
    }

    // Returns an empty object when there is no current VOD track. Otherwise it returns the track
    // index, the raw definition and the name QualityItem gives for it.
    @UniJSMethod
    fun getCurrentVodTrack(callback: UniJSCallback){
        val info = playerView.currentTrack(TrackInfo.Type.TYPE_VOD)
        if(info == null){
            callback.invoke(JSONObject())
            return
        }
        val definition = QualityItem.getItem(context,info.vodDefinition,false)
        callback.invoke(JSONObject().apply {
            put("trackIndex",info.index)
            put("quality",info.vodDefinition)
            put("quality_cn",definition.name)
        })
    }

    // current is an empty map when there is no current VOD track. list holds every VOD track from
    // the media info, in the same shape as getCurrentVodTrack.
    @UniJSMethod
    fun getAllVodTrack(callback: UniJSCallback){
        val info = playerView.currentTrack(TrackInfo.Type.TYPE_VOD)
        val list = playerView.mediaInfo.trackInfos.filter { it.type == TrackInfo.Type.TYPE_VOD }
        callback.invoke(JSONObject().apply {
            put("current",if(info == null) emptyMap<String,Any?>() else mapOf(
                "trackIndex" to info.index,
                "quality" to info.vodDefinition,
                "quality_cn" to QualityItem.getItem(context,info.vodDefinition,false).name
            ))
            put("list",JSONArray(list.map {v->
                JSONObject().apply {
                    put("trackIndex",v.index)
                    put("quality",v.vodDefinition)
                    put("quality_cn",QualityItem.getItem(context,v.vodDefinition,false).name)
                }
            }))
        })
    }

    // Replaces the cached list before emitting, so later selectVodTrack indices refer to the list
    // sent in this event. Entries carry only the quality name, no index.
    override fun onDefinitionClick(trackInfoList: MutableList<TrackInfo>) {
        vodTrackList.clear()
        vodTrackList.addAll(trackInfoList)
        val current = playerView.currentTrack(TrackInfo.Type.TYPE_VOD)
        fireEvent("definitionclick", newParams(
            mapOf(
                "current" to JSONObject().apply {
                    put("quality",current?.let { QualityItem.getItem(context,it.vodDefinition,false).name })
                },
                "list" to JSONArray( vodTrackList.map {
                    JSONObject().apply {
                        put("quality",QualityItem.getItem(context,it.vodDefinition,false).name)
                    }
                })
            )
        ))
    }

    override fun onBitrateClick(trackInfoList: MutableList<TrackInfo>?) {

    }

    override fun onSubtitleClick(trackInfoList: MutableList<TrackInfo>?) {

    }

    override fun onAudioClick(trackInfoList: MutableList<TrackInfo>?) {

    }

    override fun onSpeedClick() {
        fireEvent("speedclick")
    }

    // A successful track switch also dismisses the more dialog if one is held.
    override fun onChangedSuccess(trackInfo: TrackInfo) {
        fireEvent("trackchangesuccess")
        showMoreDialog?.dismiss()
    }

    override fun onChangedFail(trackInfo: TrackInfo?, errorInfo: ErrorInfo?) {
        fireEvent("trackchangefail")
    }

    private var showMoreDialog:AlivcShowMoreDialog? = null
    // The event name is spelled controlvisable, and script listeners must use that exact spelling.
    // hide is true when the controls are hidden.
    override fun onControlViewHide(hide: Boolean) {
        fireEvent("controlvisable",newParams(
            mapOf("hide" to hide)
        ))
    }

    // Always reports the STS credentials as valid, so this callback never asks for new ones; new
    // STS values arrive only through updateStsInfo.
    override fun onVerifySts(info: StsInfo?): AliPlayer.Status {
        return AliPlayer.Status.Valid
    }

    // Same for VidAuth: always valid here, and new auth arrives only through updateAuthInfo.
    override fun onVerifyAuth(info: VidAuth?): AliPlayer.Status {
        return AliPlayer.Status.Valid
    }

    override fun onInput(text: String?) {
        fireEvent("danmuinput", newParams(mapOf("text" to text)))
    }

    // Posts with zero delay through the Weex SDK manager's UI thread handler.
    private fun runOnUiThread(runnable: Runnable){
        WXSDKManager.getInstance().postOnUiThread(runnable,0)
    }

    // These strings are the template attribute names bound by the UniComponentProp setters;
    // AUTO_PLAY is also read once in init.
    companion object {
        const val URL = "url"
        const val COVER_URI = "coverUri"
        const val TITLE = "title"
        const val AUTO_PLAY = "autoPlay"
        const val THEME = "theme"
        const val DANMU_HINT = "hint"
        /**
         * The template attribute that turns on window mode (useWindow) is spelled keywindow.
         */
        const val KEY_WINDOW = "keywindow"
        const val CONTROLS = "controls"
    }
}
