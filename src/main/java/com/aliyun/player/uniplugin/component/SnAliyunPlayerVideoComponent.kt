/*
 * A uni-app component that hosts an Aliyun player render view, sets it up from markup attributes,
 * and exposes playback controls to JavaScript. The constructor stores the renderType, autoPlay and
 * loop attributes in fields. initComponentHostView then applies them to the new view and registers
 * the component as its listener. Setting url or sts gives the view a data source and calls
 * prepare, and player callbacks are forwarded to the page through fireEvent. playerState and
 * position are cached from callbacks, so the getter methods answer from those fields rather than
 * asking the player.
 */
package com.aliyun.player.uniplugin.component

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.IPlayer
import com.aliyun.player.alivcplayerexpand.widget.AliyunRenderView
import com.aliyun.player.bean.InfoBean
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.source.UrlSource
import com.aliyun.player.source.VidSts
import com.taobao.weex.utils.WXUtils
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import java.util.HashMap

/**
 * The component implements the player listener interfaces itself, so the host view reports
 * straight back to it.
 */
class SnAliyunPlayerVideoComponent(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : UniVContainer<AliyunRenderView>(instance, parent, componentData),IPlayer.OnPreparedListener, IPlayer.OnInfoListener, IPlayer.OnLoadingStatusListener,IPlayer.OnRenderingStartListener,IPlayer.OnStateChangedListener{
    companion object{
        const val LOOP = "loop"
        const val URL = "url"
        const val AUTO_PLAY = "autoPlay"
        const val RENDER_TYPE = "renderType"
        const val STS="sts"


    }
    /**
     * 渲染类型
     */
    private var renderType = ""
    /**
     * 自动播放
     */
    private var autoPlay = false
    /**
     * 是否循环播放
     */
    private var loop = false
    /**
     * 播放路径
     */
    private var url: String? = null
    /**
     * 播放位置
     */
    private var position: Long = 0
    /**
     * 播放器状态
     */
    private var playerState = 0
    /**
     * This runs before the host view exists, so values are only stored here and applied in
     * initComponentHostView. A missing or unreadable autoPlay or loop stays false, and a missing
     * renderType stays empty.
     */
    init {
        if (componentData.attrs.containsKey(RENDER_TYPE)) {
            renderType = componentData.attrs[RENDER_TYPE].toString()
        }
        if (componentData.attrs.containsKey(AUTO_PLAY)) {
            autoPlay = WXUtils.getBoolean(componentData.attrs[AUTO_PLAY], false)
        }
        if (componentData.attrs.containsKey(LOOP)) {
            loop = WXUtils.getBoolean(componentData.attrs[LOOP], false)
        }
    }

    override fun initComponentHostView(context: Context): AliyunRenderView {
        val view = AliyunRenderView(context)
        // Only the exact string "texture" selects TEXTURE_VIEW; any other value, including the
        // empty default, gives SURFACE_VIEW.
        view.setSurfaceType(if ("texture" == renderType) AliyunRenderView.SurfaceType.TEXTURE_VIEW else AliyunRenderView.SurfaceType.SURFACE_VIEW)
        view.setAutoPlay(autoPlay)
        view.setLoop(loop)
        view.setOnInfoListener(this)
        view.setOnPreparedListener(this)
        view.setOnRenderingStartListener(this)
        view.setOnLoadingStatusListener(this)
        view.setOnStateChangedListener(this)

        return view
    }

    @UniComponentProp(name = LOOP)
    fun setLoop(loop: Boolean) {
        this.loop = loop
        // setLoop may run before the view is created; in that case the field still carries the
        // value into initComponentHostView.
        if (hostView != null) {
            hostView.setLoop(loop)
        }
    }

    @UniComponentProp(name = URL)
    fun setUrl(url: String) {
        // An empty value, or one equal to the stored url, returns early, so a repeated property
        // update does not reload and re-prepare.
        if (TextUtils.isEmpty(url) || (url == this.url)) {
            return
        }

        this.url = if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            url
        } else {
            val uri = instance.rewriteUri(Uri.parse(url), "file")
            uri?.toString() ?: url
        }
        val urlSource=UrlSource()
        urlSource.uri=this.url
        // The source must be set before prepare. Whether playback starts after preparing depends
        // on the autoPlay flag already given to the view.
        hostView.setDataSource(urlSource);
        hostView.prepare();
    }

    @UniComponentProp(name = STS)
    fun setSts(stsJsonString: String?) {
        // The JSON must hold vid, accessKeyId, accessKeySecret and securityToken, with region
        // optional. Unlike setUrl there is no duplicate check, so every non-empty value
        // re-prepares the player.
        if (TextUtils.isEmpty(stsJsonString)) {
            return
        }
        var jsonObject = JSON.parseObject(stsJsonString)
        var sts = VidSts()
        sts.vid = jsonObject.getString("vid")
        sts.accessKeyId = jsonObject.getString("accessKeyId")
        sts.accessKeySecret = jsonObject.getString("accessKeySecret")
        sts.securityToken = jsonObject.getString("securityToken")
        if (jsonObject.containsKey("region")) {
            sts.region = jsonObject.getString("region")
        }
        hostView.setDataSource(sts);
        hostView.prepare();
    }

    @UniComponentProp(name = AUTO_PLAY)
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        hostView.setAutoPlay(autoPlay);
    }

    @UniJSMethod
    fun play() {
        hostView.start()
    }

    @UniJSMethod
    fun pause() {
        hostView.pause()
    }

    @UniJSMethod
    fun getPlayerState(callback: UniJSCallback) {
        callback.invoke(playerState)
    }

    @UniJSMethod
    fun getDuration(callback: UniJSCallback) {
        callback.invoke(hostView.duration)
    }

    @UniJSMethod
    fun getPro(callback: UniJSCallback) {
        callback.invoke(position)
    }

    @UniJSMethod
    fun seekTo(json: JSONObject) {
        // With fastjson, a missing "position" or "mode" reads as 0. Only a mode equal to
        // Accurate's int value seeks accurately; any other number seeks inaccurately.
        val position = json.getLongValue("position")
        if (json.getIntValue("mode") == IPlayer.SeekMode.Accurate.value) {
            hostView.seekTo(position, IPlayer.SeekMode.Accurate)
        } else {
            hostView.seekTo(position, IPlayer.SeekMode.Inaccurate)
        }
    }
    /**
     * This overload takes a bare position and always uses Inaccurate mode.
     */
    @UniJSMethod
    fun seekTo(pos:Long){
        hostView.seekTo(pos,IPlayer.SeekMode.Inaccurate)
    }

    @UniJSMethod
    fun getPosition(callback: UniJSCallback?) {
        if (callback != null) {
            callback.invoke(position)
        }
    }
    override fun onActivityDestroy() {
        // The player is stopped before release when the activity is destroyed.
        hostView.stop()
        hostView.release()
    }

    override fun onPrepared() {
        fireEvent("prepared")
    }

    override fun onStateChanged(state: Int) {
        // The state is only stored here; no event reaches the page.
        playerState=state
    }

    override fun onLoadingBegin() {
        fireEvent("loadingBegin")
    }

    override fun onLoadingProgress(percent: Int, netSpeed: Float) {

    }

    override fun onLoadingEnd() {
        fireEvent("loadingEnd")
    }

    override fun onRenderingStart() {
        fireEvent("renderingStart")
    }

    override fun onInfo(infoBean: InfoBean) {
        // Only CurrentPosition info updates the cached position, taken from extraValue; other info
        // codes are ignored.
        if (infoBean.code == InfoCode.CurrentPosition) {
            position = infoBean.extraValue
            val duration: Long = hostView.getDuration()
            val poor = Math.abs(duration - position).toDouble()
        }
    }
    /**
     * This wraps detail under a "detail" key, and returns an empty map when detail is null.
     */
    private fun newParams(detail: Map<*, *>?): Map<*, *>? {
        val params: MutableMap<Any, Any> = HashMap()
        if (detail != null) {
            params["detail"] = detail
        }
        return params
    }

}
