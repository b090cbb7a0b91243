/*
 * Tests the module's sample API and its system-permission request under Robolectric. The first
 * test drives myApi and myApiByJs through their success and fail callbacks. In each case the
 * object handed to success or fail is expected to be the same object handed to complete
 * afterwards. It also reads fieldB from the sync variants. The second test makes the Robolectric
 * activity the host activity, then asks for a permission that is already granted and for one that
 * is not, blocking on each deferred answer.
 */
package uts.sdk.modules.lyPermission

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LyPermissionTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val camera = Manifest.permission.CAMERA
    private val audio = Manifest.permission.RECORD_AUDIO

    /**
     * Builds a JS-style callback that records each call under the given name. It expects exactly
     * one argument, because single() throws on any other count.
     */
    private fun callback(heard: MutableList<Pair<String, Any?>>, name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = heard.add(name to args.single())
    }

    @Test
    fun myApiAnswersSuccessOrTheMappedFailureAndAlwaysCompletes() {
        val heard = mutableListOf<Pair<String, Any?>>()
        // Passing true leads to success: the first entry recorded is the result, and the second is
        // complete with that same object.
        myApi(MyApiOptions(true, success = { heard += "success" to it }, complete = { heard += "complete" to it }))
        val result = heard[0].second as MyApiResult
        assertEquals(listOf<Any>(85, true, "some message"), listOf(result.fieldA, result.fieldB, result.fieldC))
        assertSame(result, heard[1].second)

        heard.clear()
        // Only fail and complete are set here, and the test expects the fail path with code
        // 9010001, the message text shown and subject uts-api.
        myApiByJs(MyApiOptionsJSONObject().apply { fail = callback(heard, "fail"); complete = callback(heard, "complete") })
        val error = heard[0].second as MyApiFail
        assertEquals(listOf<Any>("fail", 9010001, "custom error mseeage1", "uts-api"), listOf(heard[0].first, error.errCode, error.errMsg, error.errSubject))
        assertSame(error, heard[1].second)
        // The test expects no message text for code 9010003, unlike 9010001.
        assertEquals("", MyApiFailImpl(9010003).errMsg)

        // The sync variants are expected to echo their boolean argument into fieldB.
        assertFalse(myApiSync(false).fieldB)
        assertTrue(myApiSyncByJs(true).fieldB)
    }

    @Test
    fun requestSystemPermissionResolvesFromTheActivitysAnswer() {
        // Set first so that the permission calls act on this Robolectric activity.
        UTSAndroid.hostActivity = activity
        shadowOf(activity.application).grantPermissions(camera)
        // A permission that is already granted resolves true without the activity being asked, so
        // no request is recorded.
        assertTrue(runBlocking { requestSystemPermissionByJs(_uA(camera)).await() })
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Audio is not granted. With the rationale flag set, the request reaches the activity for
        // audio alone and resolves false. It also resolves false once the flag is cleared.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(audio, true)
        // This variant's answer needs toDeferred before it can be awaited, unlike the ByJs
        // variant.
        assertFalse(runBlocking { requestSystemPermission(_uA(audio)).toDeferred().await() })
        assertEquals(listOf(audio), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(audio, false)
        assertFalse(runBlocking { requestSystemPermissionByJs(_uA(audio)).await() })
    }
}
