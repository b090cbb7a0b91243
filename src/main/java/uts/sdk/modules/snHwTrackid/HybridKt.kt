@file:JvmName("HybridKt")

package uts.sdk.modules.snHwTrackid

import io.dcloud.uts.UTSJSONObject

/**
 * Wraps the map in a UTSJSONObject.
 **/
fun <K, V> Map<K, V>.toJSON(): UTSJSONObject {
    // Any key and value types are accepted; the receiver itself goes to the constructor.
    return UTSJSONObject(this)
}
