/*
 * Checks the storage-permission request against a Robolectric activity, which is set as the host
 * activity before each test. With read and write storage granted, the JS entry point calls only
 * onSuccess. With write missing, the Kotlin entry point asks the activity for write storage alone
 * and calls onError with an empty message.
 */
package uts.sdk.modules.snUtsAliplayer

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnUtsAliplayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val heard = mutableListOf<Any>()
    /**
     * onError's argument is appended after "error:", so an empty message is recorded as just
     * "error:".
     */
    private val callback = SnPermissionCallback(onSuccess = { heard += "success" }, onError = { heard += "error:$it" })

    @Before
    fun setUp() {
        UTSAndroid.hostActivity = activity
    }

    @Test
    fun grantedStorageReachesSuccess() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        requestPermissionByJs(SnPermissionCallbackJSONObject().apply {
            onSuccess = object : UTSCallback() { override fun invoke(vararg args: Any?): Any? = heard.add("js success") }
            onError = object : UTSCallback() { override fun invoke(vararg args: Any?): Any? = heard.add("js error") }
        })
        assertEquals(listOf("js success"), heard)
    }

    @Test
    fun missingStorageIsRequestedAndReachesError() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Read is granted, so only write is requested. onError has already run when this returns,
        // with no permission result from the activity.
        requestPermission(callback)
        assertEquals(listOf("error:"), heard)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
