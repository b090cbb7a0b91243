package com.dorbefen.aliyunvodplayer

import com.alibaba.fastjson.JSONObject
import com.dorbefen.licence.LicenceServer
import com.taobao.weex.bridge.JSCallback

/** Starts the refusing licence stand-in once per JVM and points MZVodPlayerUtils at it; call before its first use. */
fun licenceServer(): String = System.getProperty("mzvodplayer.auth.server")
    ?: LicenceServer().url().also { System.setProperty("mzvodplayer.auth.server", it) }

/** A weex page callback that keeps everything it is given. */
class Answers : JSCallback {
    val values = mutableListOf<JSONObject>()
    override fun invoke(data: Any?) { values += data as JSONObject }
    override fun invokeAndKeepAlive(data: Any?) { values += data as JSONObject }
    fun types() = values.mapNotNull { it.getString("eventType") }
    fun last(type: String): JSONObject = values.last { it.getString("eventType") == type }
}

/** Calls a weex job with the given options and returns its one answer, or null when it gives none. */
fun ask(job: (JSONObject, JSCallback) -> Unit, vararg options: Pair<String, Any?>): JSONObject? =
    Answers().also { job(JSONObject(mapOf(*options)), it) }.values.singleOrNull()
