/*
 * Stand-in for the UTS runtime's Android bridge: the host sets the app context and the page
 * activity; permission requests answer from what the activity holds now, and a denied permission the
 * activity would show no rationale for counts as do-not-ask-again.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    var hostContext: Context? = null
    var hostActivity: Activity? = null

    fun getAppContext(): Context? = hostContext

    fun getUniActivity(): Activity? = hostActivity

    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        failure: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEach {
            if (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) granted.add(it) else denied.add(it)
        }
        if (denied.isEmpty()) {
            success(true, granted)
            return
        }
        context.requestPermissions(denied.toTypedArray(), 0)
        if (granted.isNotEmpty()) success(false, granted)
        failure(denied.any { !context.shouldShowRequestPermissionRationale(it) }, denied)
    }
}
