/*
 * Requests external-storage read and write permissions for the uni activity and reports the result
 * to a callback object. The JS entry wraps its JSON-object callback in an SnPermissionCallback and
 * delegates, so both paths share one request flow.
 */
package uts.sdk.modules.snUtsAliplayer

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console

/// 公共方法

fun requestPermission(callback: SnPermissionCallback) {
    UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA(
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE"
    ), fun(allRight: Boolean, grantedList: UTSArray<String>){
        // onSuccess fires only when every requested permission was granted.
        if (allRight) {
            console.log("权限请求成功")
            callback.onSuccess()
        }
    }, fun(doNotAskAgain: Boolean, grantedList: UTSArray<String>){
        callback.onError("")
    })
}

fun requestPermissionByJs(callback: SnPermissionCallbackJSONObject) {
  requestPermission(SnPermissionCallback(
      onSuccess = {
          callback.onSuccess()
      },
      onError = {
          callback.onError(it)
      }
    )
  )
}
