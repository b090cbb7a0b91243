/*
 * Reads install-attribution data for a package from several app-store content providers, one
 * method per provider. Each method either queries or calls a fixed content URI and returns the raw
 * value, or null. The query-based methods read the first row by column position, but only when the
 * cursor has enough columns, and close the cursor in finally. Exceptions are printed or ignored
 * and end in a null or partial result. The channel lookup stores a successful value in private
 * SharedPreferences and reads it back first, so the provider is skipped once a nonempty value is
 * stored.
 */
package uts.sdk.modules.snHwTrackid

import android.content.ContentProviderClient
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import io.dcloud.uts.UTSJSONObject

object Hybrid {
    /**
     * Used as the preferences file name by both save and read; renaming it makes earlier stored
     * channels unreachable.
     */
    private const val VIVO_INSTALL_REFERRER_KEY = "com.bbk.appstore_install_referrer"
    private const val TAG = "sn-hw-trackid-Hybrid"

    /**
     * Passes pkgName as the only selection argument and takes the track id from column 4; columns
     * 1 to 3 are only logged. The raw string is returned even if it fails to parse as JSON,
     * because that parse only feeds logging.
     */
    fun getTrackId(context: Context, pkgName: String): String? {
        var cursor: Cursor? = null
        var trackId: String? = null

        try {
            cursor = context.contentResolver.query(
                Uri.parse("content://com.huawei.appmarket.commondata/item/5"),
                null,
                null,
                arrayOf(pkgName),
                null
            )
            // Returning here still runs the finally block, where the null cursor makes close a
            // no-op.
            if (cursor == null) return null
            cursor.moveToFirst()
            Log.i(TAG, "packageName= $pkgName")
            // Index 4 is read, so at least five columns are required; with fewer, trackId stays
            // null and null is returned.
            if (cursor.columnCount > 4) {
                Log.i(TAG, "enter AppGallery time = ${cursor.getString(1)}")
                Log.i(TAG, "installed time = ${cursor.getString(2)}")
                Log.i(TAG, "download time = ${cursor.getString(3)}")
                trackId = cursor.getString(4)
                Log.i(TAG, "track id = $trackId")
            } else {
                Log.e(TAG, "AppGallery not support")
            }

        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
            cursor?.close()
        }

        if (trackId != null) {
            // parse the track id as JSON
            try {
                // Absent keys log as null; a JSONException is printed and does not change the
                // returned value.
                val jsonObject = JSON.parseObject(trackId)
                Log.i(TAG, "json channel id = ${jsonObject.getString("channel")}")
                Log.i(TAG, "json callback = ${jsonObject.get("callback")}")
                Log.i(TAG, "json taskid = ${jsonObject.get("taskid")}")
                Log.i(TAG, "json subTaskId = ${jsonObject.get("subTaskId")}")
                Log.i(TAG, "json RTAID = ${jsonObject.get("RTAID")}")
            }catch (e : JSONException) {
              e.printStackTrace()
            }
        }

        return trackId
    }

  /**
   * Uses a provider call instead of a query, and reads the result Bundle's "key_track_info"
   * string. Any exception is swallowed, so the result is whatever was assigned before the failure.
   */
  fun getOppoTrackInfo(context: Context, pkgName: String):String? {
    var contentProviderClient: ContentProviderClient? = null
    var trackInfoMap: String? = null

    try {
      context.contentResolver?.also { contentResolver ->
        contentProviderClient = contentResolver.acquireUnstableContentProviderClient(
          Uri.parse("content://com.heytap.market.TrackProvider")
        )
        contentProviderClient?.also {
          val callResult =  it.call("getTrackInfo", null, null)
          callResult?.also { result->
            val trackInfoStr = result.getString("key_track_info")
            // Assigned before parsing, so malformed JSON still returns the raw string. The same
            // holds when org.json's getString throws on a missing key.
            trackInfoMap = trackInfoStr
            if (!trackInfoStr.isNullOrEmpty()) {
              val trackInfo =
                org.json.JSONObject(trackInfoStr)
              val ref = trackInfo.getString("key_track_ref")
              val code = trackInfo.getString("status_code")
              val ext = trackInfo.getString("ext")
              Log.d("TrackTest", "ref = $ref; code = $code; ext = $ext")
            }
          }
        }
      }
    }catch (ex: Exception){}
    finally {
      contentProviderClient?.also{
        try {
          // From API 24 the client is closed; on earlier levels it is released. Failures are
          // ignored so the method still returns.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            it.close()
          else
            it.release()
        }catch (ex: Exception){}
      }
    }
    return trackInfoMap
  }
    fun getVivoChannel(
        context: Context,
        pkgName: String
    ):String? {
      // A stored nonempty channel short-circuits the provider call; a null or empty stored value
      // counts as a miss.
      read(context).also{
        if (it != null && it.isNotEmpty()) return it
      }

      try {
        val bundle = Bundle()
        bundle.putString("package_name", pkgName)
        val uri = Uri.parse("content://com.bbk.appstore.provider.appstatus")
        // From API 29 an unstable client is acquired and closed in finally even if call throws.
        // Earlier levels call through the resolver directly. A null client yields no result.
        val  callResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val client = context.contentResolver.acquireUnstableContentProviderClient(uri)
          if (client == null) {
            null
          } else {
            try { client.call("read_channel", null, bundle) } finally { client.close() }
          }
        } else {
          context.contentResolver.call(uri, "read_channel", null, bundle)
        }

        callResult?.also {
          val channelValue = it.getString("channelValue")
          Log.i("channel","channelValue:" + channelValue)
          // If channelValue is missing or is not JSON, this throws; the outer catch then prints it
          // and the method returns null.
          val resultJsonObject = org.json.JSONObject(channelValue)
          val code = resultJsonObject.optInt("code")
          // A nonzero code logs the provider message and gives no channel. Only the value that
          // comes with code 0 is saved.
          if (code != 0) {
            val message = resultJsonObject.optString("message")
            Log.i("appInfo","message:" + message)
            return null
          } else {
            // optString gives "" when "value" is absent, so an empty string can be saved and
            // returned. The next read treats it as a miss and asks the provider again.
            val value = resultJsonObject.optString("value")
            save(context,value)
            Log.i("appInfo","value:" + value)
            return value
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
      return null
    }

  /**
   * apply commits in the background, so a read right after may race only across processes, not
   * within this one.
   */
  private fun save(context: Context,channel: String) {
    val preferences: SharedPreferences =
      context.getSharedPreferences(VIVO_INSTALL_REFERRER_KEY, Context.MODE_PRIVATE)
    val edit: SharedPreferences.Editor = preferences.edit()
    edit.putString("channel", channel)
    edit.apply()
  }

  private fun read(context: Context): String? {
    val preferences: SharedPreferences =
      context.getSharedPreferences(VIVO_INSTALL_REFERRER_KEY, Context.MODE_PRIVATE)
    // Returns null when no channel was ever saved.
    return preferences.getString("channel", null)
  }

    /**
     * Same cursor pattern as getTrackId, but reads only column 1, so two columns are enough.
     */
    fun getXiaomiInstallReferrer(context: Context, pkgName: String): String? {
        var cursor: Cursor? = null
        var xiaomiInstallReferrer: String? = null
        try {
            cursor = context.contentResolver.query(
                Uri.parse("content://com.xiaomi.market.provider.DirectMailProvider/referrer/v3"),
                null,
                null,
                arrayOf(pkgName),
                null
            )
            if (cursor == null) return null
            cursor.moveToFirst()
            Log.i(TAG, "packageName= $pkgName")
            if (cursor.columnCount > 1) {
                xiaomiInstallReferrer = cursor.getString(1)
                Log.i(TAG, "xiaomi install referrer = $xiaomiInstallReferrer")
            } else {
                Log.e(TAG, "xiaomi not support")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return xiaomiInstallReferrer
    }

    /**
     * Returns a map only when the first row has at least five columns. Too few columns, a null
     * cursor or an exception all give null rather than an empty map.
     */
    fun getHonorWisePackage(context: Context, pkgName: String): Map<String, Any>? {
        var cursor: Cursor? = null
        val resultMap = mutableMapOf<String, Any>()

        try {
            cursor = context.contentResolver.query(
                Uri.parse("content://com.hihonor.appmarket.commondata/item/wisepackage"),
                null,
                null,
                arrayOf(pkgName),
                null
            )
            if (cursor == null) return null
            cursor.moveToFirst()
            Log.i(TAG, "packageName= $pkgName")
            if (cursor.columnCount > 4) {
                // Column 0 is read as a number, and the other four as strings.
                val clickTime = cursor.getLong(0)
                val downloadTime = cursor.getString(1)
                val installTime = cursor.getString(2)
                val wiseParams = cursor.getString(3)
                val code = cursor.getString(4)
                Log.i(TAG, "honor click time = $clickTime")
                Log.i(TAG, "honor download time = $downloadTime")
                Log.i(TAG, "honor install time = $installTime")
                Log.i(TAG, "honor wise params = $wiseParams")
                Log.i(TAG, "honor code = $code")
                // The map is new, so putIfAbsent acts as put. Null strings become "", so the map
                // holds no null values. For example, a null download time is stored as
                // "downloadTime" to "".
                resultMap.putIfAbsent("clickTime", clickTime)
                resultMap.putIfAbsent("downloadTime", downloadTime ?: "")
                resultMap.putIfAbsent("installTime", installTime ?: "")
                resultMap.putIfAbsent("wiseParams", wiseParams ?: "")
                resultMap.putIfAbsent("code", code ?: "")
                return resultMap
            } else {
                Log.e(TAG, "honor not support")
            }

        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }
}

/**
 * Wraps the map in a UTSJSONObject.
 **/
fun <K, V> Map<K, V>.toJSON(): UTSJSONObject {
    // Hands the map unchanged to UTSJSONObject's constructor. Conversion of keys and values is
    // left to that class.
    return UTSJSONObject(this)
}
