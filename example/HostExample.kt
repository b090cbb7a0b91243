/*
 * Does the app host's part under Robolectric: makes a page instance around an Activity, creates the
 * real modules and components the way the host does, calls a few of their jobs and prints what
 * comes back. Run with: mvn -B test -Pexample
 */
import android.app.Activity
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.aliyunplayerbase.net.DemoServer
import com.aliyun.player.uniplugin.SnAliyunPlayerModule
import com.aliyun.player.uniplugin.component.SnAliyunPlayerVodVideoComponent
import com.dorbefen.aliyunvodplayer.MZMediaLoder
import com.dorbefen.aliyunvodplayer.MZVodPlayer
import com.dorbefen.licence.LicenceServer
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXVContainer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.lyAliplayer.downloadCommand
import uts.sdk.modules.lyAliplayer.listDownloads
import uts.sdk.modules.lyAliplayer.openPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Robolectric supplies the Android framework, so the Activity, main looper and system services
 * below run inside the JVM; the single method walks the plugins in turn and only prints, asserting
 * nothing.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Page callback for UniApp modules and components that prints each answer under its label,
     * marking those that arrive through invokeAndKeepAlive.
     */
    private fun uniCallback(label: String) = object : UniJSCallback {
        override fun invoke(data: Any?) = println("$label -> $data")
        override fun invokeAndKeepAlive(data: Any?) = println("$label (kept) -> $data")
    }

    /**
     * The same printing callback for the Weex interface, which MZVodPlayer and MZMediaLoder take
     * in place of UniJSCallback.
     */
    private fun weexCallback(label: String) = object : JSCallback {
        override fun invoke(data: Any?) = println("$label -> $data")
        override fun invokeAndKeepAlive(data: Any?) = println("$label (kept) -> $data")
    }

    /** Runs the main looper until [done] holds, while the download worker and demo server answer. */
    private fun waitFor(done: () -> Boolean) {
        // Ten-second cap: if done never holds, the loop stops quietly and the run goes on with
        // whatever has been printed so far.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            // Idling runs tasks that worker threads posted to the main thread; without it, posted
            // answers would stay queued and done could stay false until the cap.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun run() {
        // The demo server can't be had: the local replacement in stubs/ answers instead.
        System.setProperty("aliyun.demo.server", DemoServer("vid-a", "vid-b").url())
        // setup() takes the Activity through create, start and resume, so its window and context
        // are ready before anything reads them.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Sets the host context and activity on UTSAndroid before any UTS module below is called.
        UTSAndroid.hostContext = activity.applicationContext
        UTSAndroid.hostActivity = activity
        // One page serves every UniApp module and component below, so the events they fire collect
        // in one firedEvents list, which is printed twice.
        val page = UniSDKInstance(activity)

        // As the host does, each module gets mUniSDKInstance set before its methods are called.
        val module = SnAliyunPlayerModule().apply { mUniSDKInstance = page }
        println("SnAliyunPlayerModule.getSafeInsetLeft -> " + module.getSafeInsetLeft())
        module.is4GConnected(uniCallback("SnAliyunPlayerModule.is4GConnected"))
        // Counts getTestStsInfo answers, so waitFor can stop once the single expected reply has
        // arrived.
        var answers = 0
        module.getTestStsInfo(object : UniJSCallback {
            override fun invoke(data: Any?) { println("SnAliyunPlayerModule.getTestStsInfo -> $data"); answers++ }
            // Both entry points go through invoke, so the count rises whichever one the module
            // calls.
            override fun invokeAndKeepAlive(data: Any?) = invoke(data)
        })
        waitFor { answers == 1 }
        module.initDownloader(JSONObject())
        var done = false
        // One listener takes every download event: it prints all but progress, starts the download
        // once prepared arrives, and sets done on completion or error so the waitFor below can
        // return.
        module.setDownloadListener(object : UniJSCallback {
            override fun invoke(data: Any?) = invokeAndKeepAlive(data)
            override fun invokeAndKeepAlive(data: Any?) {
                val type = (data as JSONObject).getString("type")
                if (type != "progress") println("SnAliyunPlayerModule download event -> $data")
                // startDownload runs only after the prepared event, whose data lists the quality
                // names this argument must match.
                if (type == "prepared") module.startDownload("流畅")
                if (type == "completion" || type == "error") done = true
            }
        })
        // Prepares vid-a, which the demo server above holds; the outcome reaches the listener as a
        // prepared or error event.
        module.prepareVidSts(JSONObject().fluentPut("vid", "vid-a").fluentPut("accessKeyId", "id")
            .fluentPut("accessKeySecret", "secret").fluentPut("securityToken", "token"))
        // Covers prepare, start and the whole download, returning on completion, on error or after
        // ten seconds.
        waitFor { done }
        module.getAllDownloadVideos(uniCallback("SnAliyunPlayerModule.getAllDownloadVideos"))

        // A bare container with a plain FrameLayout as host view is the parent for the components
        // below; createView gives it a real view to add children to.
        val root = object : UniVContainer<FrameLayout>(page, null, AbsComponentData<Any>(null)) {
            override fun initComponentHostView(context: android.content.Context) = FrameLayout(context)
        }.apply { createView() }
        // Attributes arrive as the page would send them, so autoPlay is the string "true".
        val vod = SnAliyunPlayerVodVideoComponent(page, root, AbsComponentData<Any>(mutableMapOf<String, Any>("autoPlay" to "true")))
        vod.createView()
        root.addSubView(vod.hostView, 0)
        // With autoPlay set, setting the url prepares and starts playback, which getPlayerState
        // then reports.
        vod.setUrl("https://example.com/video.mp4")
        vod.getPlayerState(uniCallback("SnAliyunPlayerVodVideoComponent.getPlayerState"))
        vod.getDuration(uniCallback("SnAliyunPlayerVodVideoComponent.getDuration"))
        vod.seekTo(JSONObject().fluentPut("position", 1500))
        vod.getPosition(uniCallback("SnAliyunPlayerVodVideoComponent.getPosition"))
        // Runs what the component posted to the main thread, so the events it fired are recorded
        // before they are printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("events fired to the page -> " + page.firedEvents.map { it.type })

        // liveID is module-level and read by LiveCoreViewComponent, so it is set before the
        // component is created.
        uts.sdk.modules.tuikitAtomicX.liveID = "room-1"
        val live = uts.sdk.modules.tuikitAtomicX.LiveCoreViewComponent(page, root, AbsComponentData<Any>(null)).apply { createView() }
        live.componentSetViewType("PUSH_VIEW")
        // Reads liveID and viewType back from `$el` to show the values set above reached it; `!!`
        // throws if `$el` is null.
        println("LiveCoreViewComponent view -> liveID " + live.`$el`!!.liveID + ", viewType " + live.`$el`!!.viewType)
        val svga = uts.sdk.modules.tuikitAtomicX.SvgaPlayerComponent(page, root, AbsComponentData<Any>(null)).apply { createView() }
        svga.startPlay("https://example.com/gift.svga")
        svga.stopPlay()
        println("events fired after SvgaPlayerComponent start/stop -> " + page.firedEvents.takeLast(2).map { it.type })

        // The Weex plugins get their own WXSDKInstance and WXVContainer root instead of the UniApp
        // page.
        val weexPage = WXSDKInstance(activity)
        val mz = MZVodPlayer(weexPage, WXVContainer(weexPage, null, BasicComponentData("root", null)), BasicComponentData("player", null))
        mz.createView()
        mz.getSDKVersion(JSONObject(), weexCallback("MZVodPlayer.getSDKVersion"))
        // The maker's licence server can't be had: the local stand-in in stubs/ refuses every app.
        System.setProperty("mzvodplayer.auth.server", LicenceServer().url())
        // init gets a document path under the app's files dir and server authentication turned on,
        // so its answer depends on the licence server set just above.
        mz.init(JSONObject().fluentPut("docPath", activity.filesDir.path + "/doc").fluentPut("isServerAuth", true)
            .fluentPut("accessId", "demo"), weexCallback("MZVodPlayer.init"))
        mz.setUrlSource(JSONObject().fluentPut("url", "https://example.com/a.mp4"), weexCallback("MZVodPlayer.setUrlSource"))
        mz.prepare(JSONObject(), weexCallback("MZVodPlayer.prepare"))
        mz.getDuration(JSONObject(), weexCallback("MZVodPlayer.getDuration"))
        mz.updatePlayerView(JSONObject(), weexCallback("MZVodPlayer.updatePlayerView"))
        // The loader reaches the Weex page through mWXSDKInstance, in the same way the module at
        // the start reaches its page.
        val loader = MZMediaLoder().apply { mWXSDKInstance = weexPage }
        loader.init(JSONObject().fluentPut("docPath", activity.filesDir.path + "/doc"), weexCallback("MZMediaLoder.init"))
        loader.setMediaLoaderListener(JSONObject(), weexCallback("MZMediaLoder event"))
        loader.load(JSONObject().fluentPut("url", System.getProperty("aliyun.demo.server") + "/media/vid-a/FD.mp4").fluentPut("duration", 5000), weexCallback("MZMediaLoder.load"))

        // lyAliplayer: the player waits for the secure-download key (not supplied); URL downloads run.
        openPlayer(UTSJSONObject(mapOf("url" to "https://example.com/a.mp4"))) { println("lyAliplayer.openPlayer event -> $it") }
        var lyDone = false
        // lateinit lets the handler pass itself to downloadCommand when it reacts to
        // downloadPrepared.
        lateinit var lyEvents: (UTSJSONObject) -> Unit
        // On downloadPrepared the handler sends the start action for the same taskId; on
        // downloadCompleted or error it sets lyDone for waitFor.
        lyEvents = { event ->
            println("lyAliplayer download event -> $event")
            if (event["type"] == "downloadPrepared") downloadCommand(UTSJSONObject(mapOf("action" to "start", "taskId" to "demo")), lyEvents)
            if (event["type"] in listOf("downloadCompleted", "error")) lyDone = true
        }
        // The taskId "demo" ties the prepare action, the later start action and the events that
        // come back.
        downloadCommand(UTSJSONObject(mapOf("action" to "prepare", "taskId" to "demo", "title" to "Demo",
            "source" to mapOf("url" to System.getProperty("aliyun.demo.server") + "/media/vid-a/SD.mp4"))), lyEvents)
        waitFor { lyDone }
        // Lists the stored downloads through the same handler; the idle below delivers answers
        // posted to the main thread.
        listDownloads(lyEvents)
        shadowOf(Looper.getMainLooper()).idle()

        println("lyPermission.myApiSync(true) -> " + com.alibaba.fastjson.JSON.toJSONString(uts.sdk.modules.lyPermission.myApiSyncByJs(true)))
        // runBlocking waits on await(), so the permission result is printed before the next line
        // runs.
        println("lyPermission.requestSystemPermission(CAMERA) -> " +
            kotlinx.coroutines.runBlocking { uts.sdk.modules.lyPermission.requestSystemPermissionByJs(io.dcloud.uts._uA(android.Manifest.permission.CAMERA)).await() })
        // No vendor app store is installed here, so the install-referrer lookups answer code -1.
        uts.sdk.modules.snHwTrackid.getTrackId { println("snHwTrackid.getTrackId -> code " + it.code + ", trackId " + it.trackId) }
        // SnPermissionCallback takes separate success and error lambdas; the error one prints the
        // message it receives.
        uts.sdk.modules.snUtsAliplayer.requestPermission(uts.sdk.modules.snUtsAliplayer.SnPermissionCallback(
            onSuccess = { println("snUtsAliplayer.requestPermission -> success") }, onError = { println("snUtsAliplayer.requestPermission -> error '$it'") }))
    }
}
