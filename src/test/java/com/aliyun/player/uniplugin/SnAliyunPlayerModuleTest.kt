/*
 * Robolectric tests of SnAliyunPlayerModule, called the way a page calls it: downloads against the
 * demo server with their listing and deletion, demo credentials, network type, the danmaku switch,
 * the cutout inset and orientation angles. setUp starts the demo server and builds a fresh
 * Activity, and module() wraps a new module around a new page on that activity. Download events go
 * to the events Recorder, which the downloader helper registers as listener; event and info then
 * look events up by type. Work done on worker threads is awaited with waitFor, which also idles
 * the main looper so that posted callbacks arrive.
 */
package com.aliyun.player.uniplugin

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.alivcplayerexpand.widget.AliyunVodPlayerView
import com.aliyun.player.uniplugin.component.SnAliyunPlayerVodVideoComponent
import com.aliyun.svideo.common.utils.FileUtils
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.UniVContainer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SnAliyunPlayerModuleTest {
    private lateinit var activity: Activity
    /**
     * Listener for every download in a test; it keeps each event object in order, so later lookups
     * can find the newest event of a type.
     */
    private val events = Recorder()

    @Before
    fun setUp() {
        // demoServer sets the system property only when it is absent, so every test in the JVM
        // shares one server holding vid-a and vid-b.
        demoServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Each call gives a module bound to a new page on the same activity; the listing test shows
     * that stored downloads are still visible to a module other than the one that made them.
     */
    private fun module() = SnAliyunPlayerModule().apply { mUniSDKInstance = UniSDKInstance(activity) }

    /** A module as the page uses it for downloads: initialised, listening, with the database emptied. */
    private fun downloader() = module().apply {
        initDownloader(JSONObject())
        // No encrypt key ships, so copying it fails with the module's own toast.
        waitFor("encrypt toast") { ShadowToast.getTextOfLatestToast()?.startsWith("encrypt copy error") == true }
        setDownloadListener(events)
        deleteAllFile()
    }

    /**
     * Returns the newest event whose "type" matches, or null; lastOrNull matters because types
     * such as progress repeat.
     */
    private fun event(type: String): JSONObject? =
        events.values.map { it as JSONObject }.lastOrNull { it["type"] == type }

    @Suppress("UNCHECKED_CAST")
    private fun info(type: String) = (event(type)!!["data"] as Map<String, JSONObject>)["info"]!!

    /**
     * Prepares the vid with STS credentials and waits for prepared or error; after an error the
     * double-bang in the return throws, so a failed prepare fails the test here and not later.
     */
    private fun prepare(module: SnAliyunPlayerModule, vid: String): JSONObject {
        module.prepareVidSts(JSONObject().fluentPut("vid", vid).fluentPut("accessKeyId", "id")
            .fluentPut("accessKeySecret", "secret").fluentPut("securityToken", "token"))
        waitFor("prepared") { event("prepared") != null || event("error") != null }
        // The prepared data is wrapped as a JSONObject so that callers get typed accessors such as
        // getJSONArray for the quality and list arrays.
        @Suppress("UNCHECKED_CAST")
        return JSONObject(event("prepared")!!["data"] as Map<String, Any>)
    }

    @Test
    fun startDownloadByQualityNameCompletesIsListedAndDeleted() {
        val module = downloader()
        // Two listings before any download exercise the empty database; their answers go to
        // throwaway recorders and are not checked.
        repeat(2) { module.getAllDownloadVideos(Recorder()) }
        val prepared = prepare(module, "vid-a")
        // vid-a offers four quality names, and the prepared data lists them in this order.
        assertEquals(listOf("流畅", "标清", "高清", "超清"), prepared.getJSONArray("quality"))

        module.startDownload("流畅")
        waitFor("completion") { event("completion") != null }
        // One more idle delivers any events still queued after completion was seen, before they
        // are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A single download must give exactly one add, one start and one completion event, plus at
        // least one progress event.
        assertEquals(listOf(1, 1, 1), listOf("add", "start", "completion").map { type ->
            events.values.count { (it as JSONObject)["type"] == type } })
        assertTrue(events.values.any { (it as JSONObject)["type"] == "progress" })
        val file = File(info("completion").getString("savePath"))
        assertEquals(4096L, file.length())

        val listed = Recorder()
        // A second module on a new page lists the same download, so stored downloads are not tied
        // to the module instance that made them.
        module().getAllDownloadVideos(listed)
        // The listing answers once with a JSONArray whose first entry is this download, carrying
        // its savePath and the quality name it was started with.
        val item = (listed.values.single() as JSONArray).getJSONObject(0)
        assertEquals(file.path, item.getString("savePath"))
        assertEquals("流畅", item.getString("quality_cn"))

        // The listed entry itself is handed back to deleteFile; the delete event then marks when
        // the file is gone.
        module.deleteFile(item)
        waitFor("delete") { event("delete") != null }
        assertFalse(file.exists())
        val after = Recorder()
        module.getAllDownloadVideos(after)
        // After deletion the listing answers with an empty array, not null.
        assertEquals(0, (after.values.single() as JSONArray).size)
    }

    @Test
    fun startDownloadOfUnknownQualityDownloadsNothing() {
        val module = downloader()
        prepare(module, "vid-a")
        // "FD" is not among the quality names from prepared; after one looper idle the test
        // expects no start-download event.
        module.startDownload("FD")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, event("start-download"))
    }

    @Test
    fun pausedDownloadStopsAndResumes() {
        val module = downloader()
        // Index 3 is vid-b's fourth track, 16384 bytes according to the sizes in
        // prepareVidAuthListsTheTracks.
        val hd = prepare(module, "vid-b").getJSONArray("list").getJSONObject(3)
        // startDownload2 takes a list entry where startDownload takes a quality name; the same
        // entry object is then passed to pause and resume.
        module.startDownload2(hd)
        module.pauseDownload(hd)
        waitFor("stop") { event("stop") != null }
        // Pausing straight after the start must be reported by a stop event whose info status is
        // "Stop".
        assertEquals("Stop", info("stop").getString("status"))

        module.resumeDownload(hd)
        waitFor("completion") { event("completion") != null }
        // After resuming, the download still completes to the full 4 × 4096 = 16384 bytes.
        assertEquals(4 * 4096L, File(info("completion").getString("savePath")).length())
    }

    @Test
    fun deleteAllFileEmptiesTheList() {
        val module = downloader()
        module.startDownload2(prepare(module, "vid-a").getJSONArray("list").getJSONObject(1))
        waitFor("completion") { event("completion") != null }
        val path = info("completion").getString("savePath")

        // deleteAllFile removes the finished file from disk and empties the listing; the deleteAll
        // event marks when that has happened.
        module.deleteAllFile()
        waitFor("deleteAll") { event("deleteAll") != null }
        assertFalse(File(path).exists())
        val listed = Recorder()
        module.getAllDownloadVideos(listed)
        assertEquals(0, (listed.values.single() as JSONArray).size)
    }

    @Test
    fun unknownVidReachesTheErrorEvent() {
        val module = downloader()
        // prepareVidAuth with a vid the demo server does not hold; the failure reaches the
        // listener as an error event whose msg contains "video not found: missing".
        module.prepareVidAuth(JSONObject().fluentPut("vid", "missing").fluentPut("playAuth", "auth"))
        waitFor("error") { event("error") != null }
        @Suppress("UNCHECKED_CAST")
        val error = event("error")!!["data"] as Map<String, Any>
        assertTrue((error["msg"] as String).contains("video not found: missing"))
    }

    @Test
    fun prepareVidAuthListsTheTracks() {
        val module = downloader()
        module.prepareVidAuth(JSONObject().fluentPut("vid", "vid-b").fluentPut("playAuth", "auth"))
        waitFor("prepared") { event("prepared") != null }
        @Suppress("UNCHECKED_CAST")
        val list = (event("prepared")!!["data"] as Map<String, Any>)["list"] as JSONArray
        assertEquals(listOf("vid-b"), list.map { (it as JSONObject).getString("vid") }.distinct())
        // Sizes grow by 4096 per track: 4096, 8192, 12288, 16384.
        assertEquals(listOf(4096L, 8192L, 12288L, 16384L), list.map { (it as JSONObject).getLong("size") })
    }

    @Test
    fun deleteDirDeletesOnlyInsideTheAppDir() {
        val module = module()
        // A subdir with a file inside the app dir from FileUtils.getDir, which deleteDir must
        // remove along with its contents.
        val inside = File(FileUtils.getDir(activity), "cache/a").apply { mkdirs(); File(this, "f").writeText("x") }
        // A dir beside filesDir, outside the app dir, which deleteDir must leave in place.
        val outside = File(activity.filesDir.parentFile, "outside").apply { mkdirs() }
        module.deleteDir(inside.path)
        module.deleteDir(outside.path)
        // The app dir itself must survive; only what lies below it is deleted.
        module.deleteDir(File(FileUtils.getDir(activity)).path)
        assertFalse(inside.exists())
        assertTrue(outside.exists())
        assertTrue(File(FileUtils.getDir(activity)).exists())
        // Once the downloader is set up, the play cache dir is known and may be wiped whole.
        val cache = activity.getExternalFilesDir(null)!!
        downloader().deleteDir(cache.path)
        assertFalse(cache.exists())
    }

    @Test
    fun testCredentialsComeFreshFromTheDemoServer() {
        val module = module()
        // One recorder takes both STS answers, and waitFor stops once two have arrived.
        val sts = Recorder().also { module.getTestStsInfo(it); module.getTestStsInfo(it) }
        waitFor("sts") { sts.values.size == 2 }
        // Each answer is a map with code 0 and a JSONObject under data; keys that start with
        // "STS." and differ between the two calls show that each request brings new credentials.
        val keys = sts.values.map { it as Map<*, *> }.onEach { assertEquals(0, it["code"]) }
            .map { (it["data"] as JSONObject).getString("accessKeyId") }
        assertTrue(keys.all { it.startsWith("STS.") })
        assertNotEquals(keys[0], keys[1])

        val answers = listOf(
            Recorder().also { module.getTestLiveStsInfo(it) },
            Recorder().also { module.getTestMpsInfo(it) },
            Recorder().also { module.getTestAuthInfo(it) },
            Recorder().also { module.getTestVideoList(it) },
        )
        waitFor("answers") { answers.all { it.values.isNotEmpty() } }
        // single() fails if any of the four methods answered more than once.
        val (live, mps, auth, list) = answers.map { it.values.single() as Map<*, *> }
        assertTrue(((live["data"] as JSONObject).getString("securityToken")).isNotEmpty())
        assertEquals("vid-a", (mps["data"] as JSONObject).getString("mediaId"))
        assertEquals("vid-a", (auth["data"] as JSONObject).getString("videoId"))
        // The video list's data is a JSON string, unlike the other answers, so it is parsed before
        // data.videoList is read.
        assertEquals(listOf("vid-a", "vid-b"), JSONObject.parseObject(list["data"] as String)
            .getJSONObject("data").getJSONArray("videoList").map { (it as JSONObject).getString("videoId") })
    }

    @Test
    fun is4GConnectedFollowsTheActiveNetwork() {
        val module = module()
        val network = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val answers = Recorder()
        // Wi-Fi first and mobile second: the expected answers are false and then true.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        module.is4GConnected(answers)
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true))
        module.is4GConnected(answers)
        assertEquals(listOf(false, true), answers.values)
    }

    @Test
    fun disableDanmuReachesEveryPlayerMadeAfterIt() {
        val page = UniSDKInstance(activity)
        val root = object : UniVContainer<FrameLayout>(page, null, AbsComponentData<Any>(null)) {
            override fun initComponentHostView(context: Context) = FrameLayout(context)
        }
        // Builds a vod component on its own page and reads danmuDisable from the control view of
        // its AliyunVodPlayerView.
        fun player() = SnAliyunPlayerVodVideoComponent(page, root, AbsComponentData<Any>(mutableMapOf()))
            .apply { createView() }.hostView.findViewById<AliyunVodPlayerView>(R.id.player).controlView
        // The switch is set on a throwaway module, yet the player made afterwards sees it, so the
        // setting outlives the module instance.
        module().disableDanmu(true)
        assertTrue(player().danmuDisable)
        module().disableDanmu(false)
        assertFalse(player().danmuDisable)
    }

    @Test
    fun safeInsetLeftIsZeroWithoutCutout() {
        // The Robolectric window has no display cutout, so the inset falls back to 0.
        assertEquals(0, module().getSafeInsetLeft())
    }

    @Test
    fun orientationListenerSendsAnglesUntilRemoved() {
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // An accelerometer is added to the shadow sensor manager so that the module has one to
        // listen to.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val module = module()
        val angles = Recorder()
        module.setOrientationListener(angles)
        fun send(vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build())
        // The three readings before removal yield the two angles 0 and 270; the reading sent after
        // removeOrientationListener adds nothing.
        send(0f, 9.8f, 0f)
        send(0f, 0f, 9.8f)
        send(9.8f, 0f, 0f)
        module.removeOrientationListener()
        send(0f, 9.8f, 0f)
        assertEquals(listOf(0, 270), angles.values)
    }
}
