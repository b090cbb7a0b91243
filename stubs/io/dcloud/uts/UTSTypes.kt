/*
 * Stand-in for the UTS runtime's basic types (the runtime ships with the app host and is not
 * served): arrays, objects, callbacks, promises, the Map class, JSON and console.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSArray<T> : ArrayList<T>()

fun <T> _uA(vararg elements: T): UTSArray<T> = UTSArray<T>().apply { addAll(elements) }

fun _uO(): UTSJSONObject = UTSJSONObject()

/** A script object: named values kept in insertion order. */
open class UTSJSONObject() {
    val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<*, *>) : this() {
        map.forEach { (k, v) -> values[k.toString()] = v }
    }

    open operator fun get(key: String): Any? = values[key]

    open operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    override fun toString(): String = JSON.stringify(this)
}

/** A script function handed to native code; fnJS caches its native wrapper. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}

/** The UTS Map: built from [key, value] pairs; number keys compare by value. */
class Map<K, V>(entries: UTSArray<*>) {
    private val pairs = LinkedHashMap<Any?, Any?>()

    init {
        entries.forEach { entry ->
            val pair = entry as List<*>
            pairs[pair[0]] = pair[1]
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun get(key: K): V? {
        val match = pairs.keys.firstOrNull { k ->
            k == key || (k is Number && key is Number && k.toDouble() == key.toDouble())
        } ?: return null
        return pairs[match] as V?
    }
}

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val deferred = CompletableDeferred<T>()

    init {
        try {
            executor({ deferred.complete(it) }, { deferred.completeExceptionally(Exception(it.toString())) })
        } catch (e: Exception) {
            deferred.completeExceptionally(e)
        }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

object JSON {
    fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(plain(value))

    fun parseObject(text: String): UTSJSONObject? = try {
        (com.alibaba.fastjson.JSON.parse(text) as? kotlin.collections.Map<*, *>)?.let { UTSJSONObject(it) }
    } catch (e: Exception) {
        null
    }

    private fun plain(value: Any?): Any? = when (value) {
        is UTSJSONObject -> value.values.mapValues { plain(it.value) }
        is kotlin.collections.Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
        is List<*> -> value.map { plain(it) }
        else -> value
    }
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

/** The script toString(radix): numbers in that radix, anything else as its text. */
fun Any?.toString(radix: Number): String = when (this) {
    is Int -> Integer.toString(this, radix.toInt())
    is Long -> java.lang.Long.toString(this, radix.toInt())
    else -> this.toString()
}
