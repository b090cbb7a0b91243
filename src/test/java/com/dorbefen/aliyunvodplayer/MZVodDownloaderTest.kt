/*
 * Exercises MZVodDownloader as a weex page would, through ask, with demoServer providing the media
 * and an Answers list collecting listener events. Each working test first calls ready, which
 * grants storage, runs init with docPath and a 5000 ms timeout, and registers the listener.
 * prepare must report onPrepared before selectTrack, setSaveDirectory and start are called. Files
 * are written to docPath/saveDirectory/vid_definition.mp4. The last test skips ready and checks
 * how init handles missing arguments, the key file and the permission request.
 */
package com.dorbefen.aliyunvodplayer

import android.Manifest
import android.app.Activity
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.uniplugin.demoServer
import com.aliyun.player.uniplugin.waitFor
import com.taobao.weex.WXSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MZVodDownloaderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val docPath = activity.filesDir.path + "/doc"
    private val downloader = MZVodDownloader().apply { mWXSDKInstance = WXSDKInstance(activity) }
    private val events = Answers()
    /**
     * Both storage permissions, in this order; they are granted in ready and are expected as
     * init's request when not granted.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        // Called only for its effect before any test; the address it returns is unused here.
        demoServer()
    }

    private fun ready() {
        shadowOf(activity.application).grantPermissions(*storage)
        assertEquals(true, ask(downloader::init, "docPath" to docPath, "timeoutMS" to 5000)!!["status"])
        downloader.setDownloaderListener(JSONObject(), events)
    }

    /**
     * Fixed credential values; the tests vary only vid.
     */
    private fun sts(vid: String) = arrayOf("vid" to vid, "accessId" to "id", "accessSecret" to "secret", "token" to "token", "region" to "cn-shanghai")

    @Test
    fun vidIsPreparedAndItsSelectedTrackDownloaded() {
        ready()
        assertEquals(true, ask(downloader::prepareWithVid, *sts("vid-a"))!!["status"])
        waitFor("prepared") { "onPrepared" in events.types() }
        val tracks = events.last("onPrepared").getJSONObject("mediaInfo").getJSONArray("tracks")
        // The tracks arrive as FD, LD, SD, HD, so index 1 below selects LD.
        assertEquals(listOf("FD", "LD", "SD", "HD"), tracks.map { (it as JSONObject).getString("trackDefinitation") })

        ask(downloader::selectTrack, "index" to 1)
        ask(downloader::setSaveDirectory, "path" to "videos")
        ask(downloader::start)
        waitFor("completion") { "onComplete" in events.types() }
        // The last progress event reports 100 percent by the time onComplete arrives.
        assertEquals(100, events.last("onDownloadingProgress")["percent"])
        val file = File("$docPath/videos/vid-a_LD.mp4")
        // vid-a at LD is 8192 bytes, saved as vid_definition.mp4 under docPath/videos.
        assertEquals(8192L, file.length())
        ask(downloader::deleteFile)
        assertFalse(file.exists())
    }

    @Test
    fun unknownVidAndMissingKeysAreReported() {
        ready()
        // Each call lacks a required key (STS keys, playAuth, index or path) and answers 110
        // directly.
        assertEquals(110, ask(downloader::prepareWithVid, "vid" to "vid-a")!!["code"])
        assertEquals(110, ask(downloader::prepareWithPlayAuth, "vid" to "vid-a")!!["code"])
        assertEquals(110, ask(downloader::updateWithVid, "vid" to "vid-a")!!["code"])
        assertEquals(110, ask(downloader::updateWithPlayAuth, "vid" to "vid-a")!!["code"])
        assertEquals(110, ask(downloader::selectTrack)!!["code"])
        assertEquals(110, ask(downloader::setSaveDirectory)!!["code"])
        // A complete source with an unknown vid is accepted at first, then fails through onError,
        // whose msg ends with the server's reason.
        ask(downloader::prepareWithPlayAuth, "vid" to "nope", "playAuth" to "auth", "region" to "cn-shanghai")
        waitFor("error") { "onError" in events.types() }
        assertTrue(events.last("onError").getString("msg").endsWith("video not found: nope"))
    }

    @Test
    fun updatedSourceIsDownloadedWithoutARemovedListener() {
        ready()
        ask(downloader::prepareWithPlayAuth, "vid" to "vid-a", "playAuth" to "auth", "region" to "cn-shanghai")
        waitFor("prepared") { "onPrepared" in events.types() }
        assertEquals(true, ask(downloader::updateWithPlayAuth, "vid" to "vid-a", "playAuth" to "new", "region" to "cn-shanghai")!!["status"])
        // The later updateWithVid switches the source to vid-b, and that is the file that gets
        // downloaded.
        assertEquals(true, ask(downloader::updateWithVid, *sts("vid-b"))!!["status"])
        ask(downloader::removeDownloaderListener)
        // The event count at removal; any later event would change it.
        val heard = events.values.size
        ask(downloader::selectTrack, "index" to 0)
        ask(downloader::setSaveDirectory, "path" to "videos")
        ask(downloader::start)
        // Index 0 is FD, and vid-b at FD is 4096 bytes.
        waitFor("download") { File("$docPath/videos/vid-b_FD.mp4").length() == 4096L }
        assertEquals(true, ask(downloader::stop)!!["status"])
        assertEquals(heard, events.values.size)
        assertEquals(true, ask(downloader::destroy)!!["status"])
    }

    @Test
    fun initAsksForStorageAndNeedsDocPath() {
        // Nothing is granted in this test, and init without docPath answers 110.
        assertEquals(110, ask(downloader::init)!!["code"])
        val encrypted = arrayOf("docPath" to docPath, "encrptyFilePath" to "$docPath/encryptedApp.dat")
        assertEquals(110, ask(downloader::init, *encrypted)!!["code"])
        // An encrypted-file path without keyPath answers 110; a keyPath to a missing file answers
        // 911.
        assertEquals(911, ask(downloader::init, *encrypted, "keyPath" to "$docPath/missing.key")!!["code"])
        // The failed inits still leave a request for both storage permissions on the activity.
        assertEquals(storage.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
