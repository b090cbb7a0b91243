package com.aliyun.player.uniplugin

import android.os.Looper
import com.aliyun.player.aliyunplayerbase.net.DemoServer
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.robolectric.Shadows.shadowOf

/** Videos the local demo server holds. */
val demoVideos = arrayOf("vid-a", "vid-b")

/**
 * Starts the local demo server once per JVM and points ServiceCommon at it; call before anything
 * reads ServiceCommon.
 */
fun demoServer(): String = System.getProperty("aliyun.demo.server")
    ?: DemoServer(*demoVideos).url().also { System.setProperty("aliyun.demo.server", it) }

/** Runs the main looper until [done] holds, while worker threads finish their part. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A page callback that keeps everything it is given. */
class Recorder : UniJSCallback {
    val values = mutableListOf<Any?>()
    override fun invoke(data: Any?) { values += data }
    override fun invokeAndKeepAlive(data: Any?) { values += data }
}
