/*
 * Robolectric tests of SnAliyunPlayerVideoComponent, whose host view is an AliyunRenderView; every
 * component in a test hangs under one FrameLayout root on one page. Attribute maps passed to
 * component configure that render view, and methods such as setUrl, pause, seekTo and setSts drive
 * its player. Results come back two ways: answer takes exactly one value from a Recorder callback,
 * and page.firedEvents records the events the component fires.
 */
package com.aliyun.player.uniplugin.component

import android.app.Activity
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.IPlayer
import com.aliyun.player.alivcplayerexpand.widget.AliyunRenderView
import com.aliyun.player.uniplugin.Recorder
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnAliyunPlayerVideoComponentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val page = UniSDKInstance(activity)
    private val root = object : UniVContainer<FrameLayout>(page, null, AbsComponentData<Any>(null)) {
        override fun initComponentHostView(context: android.content.Context) = FrameLayout(context)
    }.apply { createView() }

    private fun component(attrs: Map<String, Any>) =
        SnAliyunPlayerVideoComponent(page, root, AbsComponentData<Any>(attrs.toMutableMap())).apply { createView() }

    /**
     * single() fails the test if the method answers zero times or more than once.
     */
    private fun answer(ask: (Recorder) -> Unit): Any? = Recorder().also(ask).values.single()

    @Test
    fun attributesConfigureTheRenderView() {
        // renderType "texture" picks the texture view; autoPlay is accepted as the string "true"
        // and loop as a Boolean.
        val view = component(mapOf("renderType" to "texture", "autoPlay" to "true", "loop" to true)).hostView
        assertEquals(AliyunRenderView.SurfaceType.TEXTURE_VIEW, view.surfaceType)
        assertTrue(view.isAutoPlay && view.isLoop)
        assertEquals(AliyunRenderView.SurfaceType.SURFACE_VIEW, component(mapOf("renderType" to "surface")).hostView.surfaceType)
    }

    @Test
    fun urlPropPlaysAndMethodsDriveThePlayer() {
        val video = component(mapOf("autoPlay" to true))
        video.setLoop(true)
        video.setUrl("https://example.com/a.mp4")
        // With autoPlay on, setUrl has fired loadingBegin, loadingEnd, prepared and renderingStart
        // in this order by the time it returns.
        assertEquals(listOf("loadingBegin", "loadingEnd", "prepared", "renderingStart"), page.firedEvents.map { it.type })
        assertEquals(IPlayer.started, answer { video.getPlayerState(it) })
        assertTrue(video.hostView.isLoop)

        video.pause()
        assertEquals(IPlayer.paused, answer { video.getPlayerState(it) })
        video.play()
        assertEquals(IPlayer.started, answer { video.getPlayerState(it) })
        // The player reports a duration of 60 000 for this url.
        assertEquals(60_000L, answer { video.getDuration(it) })
        video.seekTo(JSONObject().fluentPut("position", 4000).fluentPut("mode", IPlayer.SeekMode.Accurate.value))
        assertEquals(4000L, answer { video.getPosition(it) })
        // A seek past the end (70 000 against a duration of 60 000) is clamped to the duration,
        // and getPro answers the same value.
        video.seekTo(70_000L)
        assertEquals(60_000L, answer { video.getPosition(it) })
        assertEquals(60_000L, answer { video.getPro(it) })

        // The same url again does not prepare a second time.
        video.setUrl("https://example.com/a.mp4")
        // Setting the same url again must leave a single prepared event in total.
        assertEquals(1, page.firedEvents.count { it.type == "prepared" })
    }

    @Test
    fun stsPropPreparesAVidSourceThatWaitsForPlay() {
        val video = component(emptyMap())
        video.setAutoPlay(false)
        video.setSts("""{"vid":"v1","accessKeyId":"id","accessKeySecret":"secret","securityToken":"token","region":"cn-beijing"}""")
        // With autoPlay off, the sts prop leaves the player prepared but not started.
        assertEquals(IPlayer.prepared, answer { video.getPlayerState(it) })
        // An empty sts string keeps the prepared source; play then starts it.
        video.setSts("")
        video.play()
        assertEquals(IPlayer.started, answer { video.getPlayerState(it) })
    }
}
