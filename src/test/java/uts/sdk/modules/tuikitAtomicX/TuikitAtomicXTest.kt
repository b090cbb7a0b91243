/*
 * Exercises the module's native components and its file provider under Robolectric. Each component
 * is built on a UniSDKInstance page, under a container whose host view is a FrameLayout. Props set
 * before createView are expected to reach the render view when it is made, and props set later to
 * reach it directly. The SVGA component should play through its view and fire start and finish
 * events on the page. The FileProvider authority should map cache files to content URIs and reject
 * a file under no root.
 */
package uts.sdk.modules.tuikitAtomicX

import android.app.Activity
import android.provider.OpenableColumns
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TuikitAtomicXTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val page = UniSDKInstance(activity)
    /**
     * The components need a parent. This container supplies a FrameLayout host view, created at
     * once so children can attach.
     */
    private val root = object : UniVContainer<FrameLayout>(page, null, AbsComponentData<Any>(null)) {
        override fun initComponentHostView(context: android.content.Context) = FrameLayout(context)
    }.apply { createView() }
    private val data = AbsComponentData<Any>(null)

    @Test
    fun callPropsReachTheRenderViewAtLoadAndOnChange() {
        val call = CallCoreViewComponent(page, root, data)
        val avatars = UTSJSONObject(mapOf("user-1" to "https://example.com/a.png"))
        // Set before createView, so the component must hold the values until its view exists. The
        // waiting animation is never set before then, so it reads null.
        call.componentSetLayoutTemplate("Float")
        call.componentSetParticipantAvatars(avatars)
        call.createView()
        val view = call.`$el`!!
        assertEquals(listOf<Any?>("Float", null, avatars), listOf(view.layoutTemplate, view.waitingAnimation, view.participantAvatars))

        val icons = UTSJSONObject(mapOf("1" to "low.png"))
        call.componentSetWaitingAnimation("")
        call.componentSetVolumeLevelIcons(icons)
        call.componentSetNetworkQualityIcons(icons)
        call.componentSetLayoutTemplate("Grid")
        assertEquals(listOf<Any?>("Grid", "", icons, icons), listOf(view.layoutTemplate, view.waitingAnimation, view.volumeLevelIcons, view.networkQualityIcons))
    }

    @Test
    fun liveViewLoadsTheModuleLiveIdThenFollowsItsProps() {
        // liveID here is a module-level property. The view takes it at createView in place of the
        // room-0 prop set earlier, while later prop changes reach both the view and the
        // component's liveID.
        liveID = "room-1"
        val live = LiveCoreViewComponent(page, root, data)
        live.componentSetLiveID("room-0")
        live.componentSetViewType("PUSH_VIEW")
        live.createView()
        val view = live.`$el`!!
        assertEquals(listOf<Any?>("room-1", "PUSH_VIEW"), listOf(view.liveID, view.viewType))

        live.componentSetLiveID("room-2")
        live.componentSetViewType("PLAY_VIEW")
        assertEquals(listOf<Any?>("room-2", "PLAY_VIEW", "room-2"), listOf(view.liveID, view.viewType, live.liveID))
    }

    @Test
    fun svgaPlaysThroughTheViewAndReportsToThePage() {
        val svga = SvgaPlayerComponent(page, root, data)
        // A play request made before the view exists is dropped. Only the later URL plays, and the
        // page sees a single onStart.
        svga.startPlay("https://example.com/early.svga")
        svga.createView()
        svga.startPlay("https://example.com/gift.svga")
        assertEquals("https://example.com/gift.svga", svga.`$el`!!.playingUrl)
        // Stopping clears the view's URL and fires onFinished on the page.
        svga.stopPlay()
        assertNull(svga.`$el`!!.playingUrl)
        assertEquals(listOf("onStart", "onFinished"), page.firedEvents.map { it.type })
    }

    @Test
    fun fileProviderFromTheManifestSharesFilesUnderItsPaths() {
        // The space in the name tests the encoding of the path, and the three bytes written test
        // the size column.
        val file = File(activity.cacheDir, "shots/a b.png").apply { parentFile!!.mkdirs(); writeText("png") }
        val uri = FileProvider.getUriForFile(activity, "com.aliyun.player.uniplugin.atomicx.fileprovider", file)
        // The first path segment, cache, is the root's name from the provider's paths. The rest is
        // the path below the cache dir, with the space encoded as %20.
        assertEquals("content://com.aliyun.player.uniplugin.atomicx.fileprovider/cache/shots/a%20b.png", uri.toString())
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("a b.png", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // /etc/hosts lies under no configured root, so getUriForFile is expected to throw
        // IllegalArgumentException.
        val outside = runCatching { FileProvider.getUriForFile(activity, "com.aliyun.player.uniplugin.atomicx.fileprovider", File("/etc/hosts")) }
        assertSame(IllegalArgumentException::class.java, outside.exceptionOrNull()!!.javaClass)
    }
}
