package com.aliyun.player.uniplugin.component

import android.app.Activity
import android.widget.FrameLayout
import com.aliyun.player.IPlayer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnAliyunPlayerVodVideoComponentTest {
    private class Answer : UniJSCallback {
        var value: Any? = null
        override fun invoke(data: Any?) { value = data }
        override fun invokeAndKeepAlive(data: Any?) { value = data }
    }

    @Test
    fun urlPropPlaysThroughInflatedPlayer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = UniSDKInstance(activity)
        val root = object : UniVContainer<FrameLayout>(page, null, AbsComponentData<Any>(null)) {
            override fun initComponentHostView(context: android.content.Context) = FrameLayout(context)
        }.apply { createView() }
        val vod = SnAliyunPlayerVodVideoComponent(page, root, AbsComponentData<Any>(mutableMapOf<String, Any>("autoPlay" to true)))
        vod.createView()

        vod.setUrl("https://example.com/v.mp4")

        val state = Answer()
        vod.getPlayerState(state)
        assertEquals(IPlayer.started, state.value)
        assertEquals(listOf("prepared"), page.firedEvents.map { it.type }.filter { it == "prepared" })
    }
}
