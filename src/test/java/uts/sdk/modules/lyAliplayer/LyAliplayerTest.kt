/*
 * Exercises the lyAliplayer module's top-level functions with a Robolectric activity installed as
 * the UTS host. Every call reports through record into one events list of objects carrying type
 * and data. download waits for a named type from a background transfer, while list and the error
 * checks idle the main looper to run posted callbacks. URL tasks are prepared with a taskId, then
 * started, paused, listed and removed against demoServer; vid sources and the player stop at a
 * missing encryptedApp.dat. The last test checks that a UTS callback gets a single JS wrapper that
 * is reused across calls.
 */
package uts.sdk.modules.lyAliplayer

import android.app.Activity
import android.os.Looper
import com.aliyun.player.uniplugin.demoServer
import com.aliyun.player.uniplugin.waitFor
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LyAliplayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<UTSJSONObject>()
    private val record: (UTSJSONObject) -> Unit = { events += it }

    @Before
    fun setUp() {
        demoServer()
        // Set before each test so that module calls find a host context and activity.
        UTSAndroid.hostContext = activity.applicationContext
        UTSAndroid.hostActivity = activity
    }

    private fun json(vararg pairs: Pair<String, Any?>) = UTSJSONObject(mapOf(*pairs))

    private fun media(vid: String, definition: String) = demoServer() + "/media/$vid/$definition.mp4"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The type of each event, in arrival order.
     */
    private fun types() = events.map { it["type"] }

    /**
     * The data of the most recent event with that type.
     */
    private fun data(type: String) = events.last { it["type"] == type }["data"] as Map<*, *>

    /** Sends a download command and waits for the event it ends with. */
    private fun download(type: String, vararg command: Pair<String, Any?>): Map<*, *> {
        // Clearing first means the wait and the returned data come only from this command.
        events.clear()
        downloadCommand(json(*command), record)
        waitFor(type) { type in types() }
        return data(type)
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(): List<Map<String, Any?>> {
        listDownloads(record)
        // Idling runs any answer posted to the main looper before the downloads event is read.
        idle()
        return data("downloads")["items"] as List<Map<String, Any?>>
    }

    @Test
    fun openPlayerChecksTheSourceThenStaysBehindTheMissingSecureDownloadKey() {
        openPlayer(json("url" to "ftp://example.com/a.mp4"), record)
        openPlayer(json("type" to "vid", "vid" to "vid-a"), record)
        openPlayer(json("url" to "https://example.com/a.mp4", "autoPlay" to true), record)
        playerCommand(json("action" to "play"))
        idle()
        val messages = events.map { (it["data"] as Map<*, *>)["message"] as String }
        // The unsupported scheme, a vid without playAuth and a valid URL each end in error, and
        // play adds no event.
        assertEquals(listOf("error", "error", "error"), types())
        assertEquals(listOf("Unsupported URL", "vid and playAuth are required"), messages.take(2))
        // The third error names the encryptedApp.dat path the module looks for.
        assertTrue(messages[2], messages[2].contains("ly-aliplayer/encryptedApp.dat"))
    }

    @Test
    fun urlTaskIsPreparedDownloadedListedAndRemoved() {
        val url = media("vid-a", "SD")
        assertEquals("u1", download("downloadPrepared", "action" to "prepare", "taskId" to "u1", "title" to "A", "source" to mapOf("url" to url))["taskId"])
        // A prepared task is listed with status prepared before any start.
        assertEquals(listOf("prepared"), list().filter { it["taskId"] == "u1" }.map { it["status"] })

        val path = download("downloadCompleted", "action" to "start", "taskId" to "u1")["path"] as String
        assertEquals("u1.mp4", File(path).name)
        // vid-a at SD is 12288 bytes, and the file is named after the taskId.
        assertEquals(12288L, File(path).length())
        assertTrue("downloadProgress" in types())
        // Pausing a completed task is reported as an error with this message.
        assertEquals("Task not started or already completed", download("error", "action" to "pause", "taskId" to "u1")["message"])
        val item = list().single { it["taskId"] == "u1" }
        // The listed size is the Int 12288, not a Long.
        assertEquals(listOf<Any?>("completed", "A", 12288), listOf(item["status"], item["title"], item["size"]))

        // The remove command is repeated until downloadRemoved arrives, because the first attempt
        // can come before the transfer has ended.
        waitFor("removal after the transfer ends") {
            events.clear()
            downloadCommand(json("action" to "remove", "taskId" to "u1", "completedOnly" to true), record)
            idle()
            "downloadRemoved" in types()
        }
        assertFalse(File(path).exists())
        assertTrue(list().none { it["taskId"] == "u1" })
    }

    @Test
    fun pausedUrlTaskStartsAgainAndMissingFilesAreReported() {
        download("downloadPrepared", "action" to "prepare", "taskId" to "u2", "source" to mapOf("url" to media("vid-b", "FD")))
        // Pausing straight after prepare gives status paused, and start still completes the
        // 4096-byte FD file.
        download("downloadPaused", "action" to "pause", "taskId" to "u2")
        assertEquals("paused", list().single { it["taskId"] == "u2" }["status"])
        val path = download("downloadCompleted", "action" to "start", "taskId" to "u2")["path"] as String
        assertEquals(4096L, File(path).length())

        File(path).delete()
        val item = list().single { it["taskId"] == "u2" }
        // Once the file is deleted, listing marks the task as error with this message.
        assertEquals(listOf<Any?>("error", "本地视频文件不存在，请重新下载"), listOf(item["status"], item["errorMessage"]))
    }

    @Test
    fun badDownloadCommandsAreReportedAsErrors() {
        // Five bad commands: a slash in taskId, an m3u8 URL, start on a task never prepared, an
        // unknown action, and a vid source without the key file.
        val asked = listOf(
            mapOf("action" to "prepare", "taskId" to "a/b", "source" to mapOf("url" to media("vid-a", "FD"))),
            mapOf("action" to "prepare", "taskId" to "e1", "source" to mapOf("url" to "https://example.com/a.m3u8")),
            mapOf("action" to "start", "taskId" to "e2"),
            mapOf("action" to "copy", "taskId" to "e3"),
            mapOf("action" to "prepare", "taskId" to "e4", "source" to mapOf("type" to "vid", "vid" to "vid-a", "playAuth" to "auth")))
        for (command in asked) downloadCommand(UTSJSONObject(command), record)
        idle()
        val messages = events.map { (it["data"] as Map<*, *>)["message"] as String }
        assertEquals(List(5) { "error" }, types())
        assertEquals("taskId must contain 1-80 letters, digits, _ or -", messages[0])
        assertTrue(messages[1].startsWith("URL download supports direct HTTP(S) MP4 only"))
        assertEquals(listOf("Prepare URL again before resuming", "Unknown download action"), messages.subList(2, 4))
        assertTrue(messages[4], messages[4].contains("ly-aliplayer/encryptedApp.dat"))
        // The vid task is still listed, with status interrupted.
        assertEquals("interrupted", list().single { it["taskId"] == "e4" }["status"])

        download("downloadPrepared", "action" to "prepare", "taskId" to "e5", "source" to mapOf("url" to media("nope", "FD")))
        // A path with no media still prepares, but start reports HTTP 404.
        assertEquals("HTTP 404", download("error", "action" to "start", "taskId" to "e5")["message"])
    }

    @Test
    fun jsCallbacksAreWrappedOnceAndReused() {
        val heard = mutableListOf<Any?>()
        val callback = object : UTSCallback() {
            // Records the single argument of each call.
            override fun invoke(vararg args: Any?): Any? = heard.add(args.single())
        }
        listDownloadsByJs(callback)
        // fnJS is the wrapper set on the first call; every later call must reuse it.
        val wrapper = callback.fnJS
        downloadCommandByJs(json("action" to "list"), callback)
        openPlayerByJs(json("url" to "ftp://example.com/a.mp4"), callback)
        playerCommandByJs(json("action" to "pause"))
        idle()
        assertSame(wrapper, callback.fnJS)
        // Both list forms answer downloads, the ftp URL answers error, and pause adds nothing.
        assertEquals(listOf("downloads", "downloads", "error"), heard.map { (it as UTSJSONObject)["type"] })
    }
}
