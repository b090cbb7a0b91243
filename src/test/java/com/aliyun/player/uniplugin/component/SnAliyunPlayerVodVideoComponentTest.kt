/*
 * Robolectric tests of SnAliyunPlayerVodVideoComponent. Each component is created and added at
 * index 0 of a FrameLayout root on one page, and its AliyunVodPlayerView is found inside the host
 * view by R.id.player. Tests drive sources, view props, danmaku, playback, scale and mirror modes,
 * tracks and fullscreen, then check the player's state and the events in page.firedEvents. answer
 * reads the single value a method passes to its callback, and detail reads the detail map of the
 * newest event of a type.
 */
package com.aliyun.player.uniplugin.component

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.IPlayer
import com.aliyun.player.alivcplayerexpand.widget.AliyunVodPlayerView
import com.aliyun.player.source.LiveSts
import com.aliyun.player.source.UrlSource
import com.aliyun.player.source.VidAuth
import com.aliyun.player.source.VidMps
import com.aliyun.player.source.VidSts
import com.aliyun.player.uniplugin.R
import com.aliyun.player.uniplugin.Recorder
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SnAliyunPlayerVodVideoComponentTest {
    /**
     * Kept as a controller, not just an Activity, so the fullscreen test can change the
     * configuration through configurationChange.
     */
    private val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val page = UniSDKInstance(activity)
    private val root = object : UniVContainer<FrameLayout>(page, null, AbsComponentData<Any>(null)) {
        override fun initComponentHostView(context: android.content.Context) = FrameLayout(context)
    }.apply { createView() }

    /**
     * Adding the host view to the root matters for the fullscreen test, which expects the view
     * back as the root's first child after the return to portrait.
     */
    private fun component(attrs: Map<String, Any> = emptyMap()) =
        SnAliyunPlayerVodVideoComponent(page, root, AbsComponentData<Any>(attrs.toMutableMap())).apply {
            createView()
            root.addSubView(hostView, 0)
        }

    /**
     * Looked up by id inside the host view on every access.
     */
    private val SnAliyunPlayerVodVideoComponent.player: AliyunVodPlayerView
        get() = hostView.findViewById(R.id.player)

    private fun answer(ask: (Recorder) -> Unit): Any? = Recorder().also(ask).values.single()

    private fun events() = page.firedEvents.map { it.type }

    /**
     * Newest event of that type; last throws if it was never fired.
     */
    @Suppress("UNCHECKED_CAST")
    private fun detail(type: String) = page.firedEvents.last { it.type == type }.params["detail"] as Map<String, Any?>

    @Test
    fun urlPropPlaysThroughInflatedPlayer() {
        val vod = component(mapOf("autoPlay" to true))

        vod.setUrl("https://example.com/v.mp4")

        assertEquals(IPlayer.started, answer { vod.getPlayerState(it) })
        // Exactly one prepared event for one url.
        assertEquals(listOf("prepared"), events().filter { it == "prepared" })
        // The statechanged event carries the IPlayer state under "state".
        assertEquals(IPlayer.started, detail("statechanged")["state"])
    }

    @Test
    fun sourcesReachThePlayerAndUpdatesChangeTheirKeys() {
        val vod = component()
        vod.setUrl("video/local.mp4")
        assertEquals("file://" + activity.filesDir.path + "/www/video/local.mp4", (vod.player.source as UrlSource).uri)
        vod.setVidSts(JSONObject().fluentPut("vid", "v1").fluentPut("accessKeyId", "old").fluentPut("region", "cn-shanghai")
            .fluentPut("playerConfig", JSONObject().fluentPut("PreviewTime", "30")))
        // updateStsInfo changes accessKeyId and securityToken, while the vid and region from
        // setVidSts stay as they were.
        vod.updateStsInfo(JSONObject().fluentPut("accessKeyId", "new").fluentPut("securityToken", "token"))
        val sts = vod.player.source as VidSts
        assertEquals(listOf("v1", "new", "token", "cn-shanghai"), listOf(sts.vid, sts.accessKeyId, sts.securityToken, sts.region))
        // The playerConfig value arrives as the string "30" and comes out as the number 30 in the
        // generated config.
        assertEquals("""{"PreviewTime":30}""", sts.playConfig.genConfig())

        // Each set call replaces the player's source with one of the matching source type.
        vod.setVidMps(JSONObject().fluentPut("mediaId", "m1").fluentPut("hlsUriToken", "h"))
        assertEquals("m1", (vod.player.source as VidMps).mediaId)
        vod.setLiveSts(JSONObject().fluentPut("url", "rtmp://live/s").fluentPut("stream", "s"))
        assertEquals("rtmp://live/s", (vod.player.source as LiveSts).url)
        vod.setVidAuth(JSONObject().fluentPut("vid", "v2").fluentPut("playAuth", "a1"))
        vod.updateAuthInfo(JSONObject().fluentPut("vid", "v2").fluentPut("playAuth", "a2"))
        assertEquals("a2", (vod.player.source as VidAuth).playAuth)
        assertEquals(5, events().count { it == "prepared" })
    }

    @Test
    fun viewPropsAndSwitchesReachTheControls() {
        val vod = component()
        val controls = vod.player.controlView
        // A new component starts with the more, screenshot and next buttons disabled.
        assertTrue(controls.moreDisable && controls.screenShotDisable && controls.nextDisable)
        vod.setCoverUri("https://example.com/cover.png")
        vod.setTitle("Episode 1")
        vod.setTheme("orange")
        vod.setDanmuHint("say something")
        // changeControls(false) clears the control view's controls flag, and setNextDisable(false)
        // undoes the initial next-button disable.
        vod.changeControls(false)
        vod.setDanmuDisable(true)
        vod.setNextDisable(false)
        vod.setDisableGesture(true)
        vod.setSecure(true)
        assertEquals("https://example.com/cover.png", vod.player.coverUri)
        assertEquals(listOf("Episode 1", "orange", "say something"), listOf(controls.customTitle, controls.theme, controls.danmuHint))
        assertFalse(controls.controls)
        assertTrue(controls.danmuDisable && !controls.nextDisable && vod.player.isDisableGesture)
        // setSecure(true) sets FLAG_SECURE on the activity window itself.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun danmakuIsParsedSentAndAdded() {
        val vod = component()
        vod.setDanmu("https://example.com/danmu.xml")
        vod.sendDanmu(JSONObject().fluentPut("content", "hello").fluentPut("position", 1200).fluentPut("textColor", "#f00")
            .fluentPut("textSize", 12).fluentPut("borderColor", "#00ff00"))
        vod.addDanmu(JSONObject().fluentPut("content", "plain"))
        val (sent, added) = vod.player.danmakus
        assertEquals("https://example.com/danmu.xml", vod.player.danmakuUrl)
        // "#f00" and "#00ff00" are parsed to RED and GREEN; position 1200 becomes a Long time and
        // size 12 a Float.
        assertEquals(listOf<Any>("hello", 1200L, Color.RED, 12f, Color.GREEN), listOf(sent.text, sent.time, sent.textColor, sent.textSize, sent.borderColor))
        // addDanmu with content only falls back to time 0, white text and size 8.
        assertEquals(listOf<Any>("plain", 0L, Color.WHITE, 8f), listOf(added.text, added.time, added.textColor, added.textSize))

        // Text typed into the control view's danmaku input is fired to the page as a danmuinput
        // event carrying that text.
        vod.player.controlView.danmuInputFinishListener.onInput("typed")
        assertEquals("typed", detail("danmuinput")["text"])
    }

    @Test
    fun playbackControlsChangeThePlayerState() {
        val vod = component()
        vod.setVidSts(JSONObject().fluentPut("vid", "v1"))
        // setVidSts without autoPlay leaves the player prepared; play, pause and prepareAndPlay
        // then move it between started and paused.
        assertEquals(IPlayer.prepared, answer { vod.getPlayerState(it) })
        vod.play()
        assertEquals(IPlayer.started, answer { vod.getPlayerState(it) })
        vod.pause()
        assertEquals(IPlayer.paused, answer { vod.getPlayerState(it) })
        vod.prepareAndPlay()
        assertEquals(IPlayer.started, answer { vod.getPlayerState(it) })

        vod.seekTo(JSONObject().fluentPut("position", 2500))
        assertEquals(2500L, answer { vod.getPosition(it) })
        // A seek also fires an info event whose code is "CurrentPosition".
        assertEquals("CurrentPosition", detail("info")["code"])
        // seekTo without a position goes to 0.
        vod.seekTo(JSONObject())
        assertEquals(0L, answer { vod.getPosition(it) })
        assertEquals(60_000L, answer { vod.getDuration(it) })

        // Speed and volume are read back as Floats; mute is checked on the player view.
        vod.setSpeed(1.5f)
        vod.setVolume(0.25f)
        vod.setMute(true)
        assertEquals(1.5f, answer { vod.getSpeed(it) })
        assertEquals(0.25f, answer { vod.getVolume(it) })
        assertTrue(vod.player.isMute)
    }

    @Test
    fun scaleAndMirrorTakeExactModeNames() {
        val vod = component()
        vod.setScaleMode("SCALE_TO_FILL")
        vod.setMirrorMode("MIRROR_MODE_HORIZONTAL")
        assertEquals(IPlayer.ScaleMode.SCALE_TO_FILL, vod.player.scaleMode)
        assertEquals(IPlayer.MirrorMode.MIRROR_MODE_HORIZONTAL, vod.player.renderMirrorMode)
        // Mode names must match the enum constants exactly; a name such as "fill" throws
        // IllegalArgumentException.
        assertTrue(runCatching { vod.setScaleMode("fill") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun tracksAreListedAndSelected() {
        val vod = component()
        // Before any source is set, the current-track answer is an empty JSONObject, not null.
        assertEquals(JSONObject(), answer { vod.getCurrentVodTrack(it) })
        vod.setVidSts(JSONObject().fluentPut("vid", "v1"))
        @Suppress("UNCHECKED_CAST")
        val all = answer { vod.getAllVodTrack(it) } as JSONObject
        assertEquals(listOf("流畅", "标清", "高清", "超清"), all.getJSONArray("list").map { (it as JSONObject)["quality_cn"] })
        // After preparing, the current track is the one with quality FD.
        assertEquals("FD", (all["current"] as Map<*, *>)["quality"])

        // selectVodTrack takes an index, and a successful switch fires trackchangesuccess.
        vod.selectVodTrack(2)
        assertEquals("SD", (answer { vod.getCurrentVodTrack(it) } as JSONObject)["quality"])
        assertTrue("trackchangesuccess" in events())

        // The definition menu's order is kept: index 0 then means its first entry.
        vod.onDefinitionClick(vod.player.mediaInfo.trackInfos.reversed().toMutableList())
        // definitionclick carries one {quality} entry per track, in the order the menu passed
        // them.
        assertEquals(JSONArray(listOf("超清", "高清", "标清", "流畅").map { JSONObject().fluentPut("quality", it) }), detail("definitionclick")["list"])
        vod.selectVodTrack(0)
        assertEquals("HD", (answer { vod.getCurrentVodTrack(it) } as JSONObject)["quality"])
        // An index past the end leaves the current track unchanged.
        vod.selectVodTrack(9)
        assertEquals("HD", (answer { vod.getCurrentVodTrack(it) } as JSONObject)["quality"])
    }

    @Test
    fun fullscreenAndOrientationMoveTheWindowModeView() {
        val vod = component()
        // Window mode stays on for the whole test; enterFullScreen and exitFullScreen switch the
        // screen mode between Full and Small.
        vod.setWindow(true)
        vod.enterFullScreen()
        assertEquals(AliyunVodPlayerView.AliyunScreenMode.Full, vod.player.screenMode)
        vod.exitFullScreen()
        assertEquals(AliyunVodPlayerView.AliyunScreenMode.Small, vod.player.screenMode)

        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The checks follow onFinishLayout, which runs after each configuration change.
        vod.onFinishLayout()
        // In landscape the host view sits on the window's decor view, the player is Full and the
        // window has FLAG_FULLSCREEN.
        assertSame(activity.window.decorView, vod.hostView.parent)
        assertEquals(AliyunVodPlayerView.AliyunScreenMode.Full, vod.player.screenMode)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        vod.onFinishLayout()
        // Back in portrait the host view is again the root's first child, the mode is Small and
        // FLAG_FULLSCREEN is cleared.
        assertSame(vod.hostView, (root.realView as ViewGroup).getChildAt(0))
        assertEquals(AliyunVodPlayerView.AliyunScreenMode.Small, vod.player.screenMode)
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }
}
