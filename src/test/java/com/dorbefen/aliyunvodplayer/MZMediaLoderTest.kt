/*
 * Drives MZMediaLoder through Robolectric as a weex page would. Each job is called through ask
 * with a JSONObject of options, and its single direct answer is checked, while listener events
 * collect in the shared Answers list. init must run first with a docPath, because it fills the
 * global AliPlayerGlobalSettings, and load writes its cache files under that directory. The second
 * test runs in a fixed order: register the listener, check missing arguments, load while paused so
 * the cache still fills, resume to completion, cancel, try three failing URLs, then remove the
 * listener and destroy.
 */
package com.dorbefen.aliyunvodplayer

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.AliPlayerGlobalSettings
import com.aliyun.player.uniplugin.demoServer
import com.aliyun.player.uniplugin.waitFor
import com.taobao.weex.WXSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MZMediaLoderTest {
    /**
     * A set-up activity supplies a real filesDir for docPath and the context for the WXSDKInstance
     * given to the loader.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val docPath = activity.filesDir.path + "/doc"
    private val loader = MZMediaLoder().apply { mWXSDKInstance = WXSDKInstance(activity) }
    /**
     * JUnit builds a new test object for each test, so every test starts with an empty event list.
     */
    private val events = Answers()

    @Test
    fun initSetsTheLocalCacheFromDefaultsOrOptions() {
        // Permissions are granted before init, and the final assertion checks that init then
        // requested none.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Without docPath, init answers with code 110 instead of a status.
        assertEquals(110, ask(loader::init)!!["code"])
        assertEquals(true, ask(loader::init, "docPath" to docPath)!!["status"])
        assertTrue(File("$docPath/aliyunLocalCacheDir").isDirectory)
        // With only docPath, the settings are: caching on, a 102400 KB buffer, aliyunLocalCacheDir
        // under docPath, 43200 minutes to expire, 2048 MB capacity and a 0 MB free-storage floor.
        assertEquals(listOf<Any>(true, 102400, "$docPath/aliyunLocalCacheDir", 43200L, 2048L, 0L), settings())

        // Every option overrides its default, and the Int options come back as Longs for expiry,
        // capacity and free storage.
        ask(loader::init, "docPath" to docPath, "enable" to false, "maxBufferMemoryKB" to 512, "localCacheDir" to "$docPath/c",
            "expireMin" to 60, "maxCapacityMB" to 10, "freeStorageMB" to 5)
        assertEquals(listOf<Any>(false, 512, "$docPath/c", 60L, 10L, 5L), settings())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    /**
     * The order must match the expected lists: enabled, buffer, directory, expiry, capacity, free
     * storage.
     */
    private fun settings() = listOf<Any>(AliPlayerGlobalSettings.localCacheEnabled, AliPlayerGlobalSettings.maxBufferMemoryKB, AliPlayerGlobalSettings.localCacheDir,
            AliPlayerGlobalSettings.expireMin, AliPlayerGlobalSettings.maxCapacityMB, AliPlayerGlobalSettings.freeStorageMB)

    @Test
    fun loadsFetchIntoTheCacheAndArePausedResumedAndCanceled() {
        val url = demoServer() + "/media/vid-a/FD.mp4"
        ask(loader::init, "docPath" to docPath)
        // Registration answers once on the same callback with status true, and that answer carries
        // no eventType, so types() ignores it.
        loader.setMediaLoaderListener(JSONObject(), events)
        assertEquals(true, events.values.single()["status"])
        assertEquals(110, ask(loader::load, "url" to url)!!["code"])
        // pause, resume and cancel without a url each answer 110 directly and add nothing to
        // events.
        for (job in listOf(loader::pause, loader::resume, loader::cancel)) assertEquals(110, ask(job)!!["code"])

        // The URL is paused before it is loaded, so the fetch below fills the cache without
        // producing any event.
        ask(loader::pause, "url" to url)
        ask(loader::load, "url" to url, "duration" to 5000)
        val cached = File("$docPath/aliyunLocalCacheDir")
        // The single cache file reaches 4096 bytes even while the URL is paused.
        waitFor("fetch") { cached.listFiles()?.singleOrNull()?.length() == 4096L }
        assertEquals(listOf<String>(), events.types())
        ask(loader::resume, "url" to url)
        // The load finishes only after resume.
        waitFor("completed") { events.types().isNotEmpty() }
        assertEquals(url, events.last("onCompleted")["url"])
        // cancel after completion still reports onCanceled for the url; the check runs without
        // waiting, so that event arrives during the call.
        ask(loader::cancel, "url" to url)
        assertEquals(url, events.last("onCanceled")["url"])

        // Binding port 0 and closing the socket gives a port with nothing listening, so the
        // request to it cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val errors = listOf(demoServer() + "/media/none/FD.mp4", "http://localhost:$closedPort/a.mp4", "ftp://example.com/a.mp4").map { failing ->
            ask(loader::load, "url" to failing, "duration" to 5000)
            waitFor("error") { events.types().last() == "onError" }
            // removeLast drops each error, so the next iteration's last() must be a new onError;
            // each error is reduced to its code and whether it has a url key.
            events.values.removeLast().let { it["code"] to it.containsKey("url") }
        }
        // The server's 404 comes through as code 404, the refused connection and the ftp scheme
        // both as -1, and no error includes the url.
        assertEquals(listOf(404 to false, -1 to false, -1 to false), errors)

        ask(loader::removeMediaLoaderListener)
        ask(loader::load, "url" to url, "duration" to 5000)
        // Idling the main looper runs any posted callback; after the errors were removed, the
        // types must still be only onCompleted and onCanceled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onCompleted", "onCanceled"), events.types())
        assertEquals(true, ask(loader::destroy)!!["status"])
    }
}
