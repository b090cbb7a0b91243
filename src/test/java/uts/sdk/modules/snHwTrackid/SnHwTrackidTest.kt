/*
 * Tests the app-store attribution lookups against fake store content providers that Robolectric
 * registers under each store's authority. StoreProvider answers query with at most one row, chosen
 * by the first selection argument, and answers call with a bundle built by a lambda set for that
 * method name. Each test fills these before running a lookup. ask runs a lookup whose answer comes
 * through a callback and returns that answer. The tests cover the column or bundle key each
 * store's value is read from, the reuse of the JS callback wrapper, caching of Vivo's channel, and
 * code -1 when a store is absent or answers too little.
 */
package uts.sdk.modules.snHwTrackid

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A vendor app store's provider for one test: a row per package name, and an answer per call method. */
class StoreProvider : ContentProvider() {
    /**
     * A row must have exactly as many values as there are columns, because MatrixCursor.addRow
     * rejects an array of any other length. Shrinking this array lets a test give a store fewer
     * columns than a lookup reads.
     */
    var columns = arrayOf("c0", "c1", "c2", "c3", "c4")
    /**
     * Keyed by the first selection argument of a query. A query with no arguments looks up the
     * null key, which finds nothing unless a test adds that key.
     */
    val rows = mutableMapOf<String, Array<Any?>>()
    val calls = mutableMapOf<String, (Bundle?) -> Bundle?>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(columns).apply { rows[args?.firstOrNull()]?.let { addRow(it) } }
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = calls[method]?.invoke(extras)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SnHwTrackidTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName

    @Before
    fun setUp() {
        UTSAndroid.hostContext = app
    }

    /**
     * Builds and registers a fresh provider each time it is called, so a test keeps the returned
     * instance and configures that one.
     */
    private fun store(authority: String): StoreProvider = Robolectric.buildContentProvider(StoreProvider::class.java).create(authority).get()

    /**
     * Runs a lookup with a callback that stores its answer. The result!! throws if the lookup has
     * not answered by the time it returns, so these tests need the lookups to answer
     * synchronously.
     */
    private fun ask(job: ((SnHwTrackidResult) -> Unit) -> Unit): SnHwTrackidResult {
        var result: SnHwTrackidResult? = null
        job { result = it }
        return result!!
    }

    private fun bundle(key: String, value: String) = Bundle().apply { putString(key, value) }

    @Test
    fun huaweiTrackIdIsColumnFourOfThisPackagesRow() {
        val trackId = """{"channel":"ch","taskid":"t1"}"""
        // The row is keyed by this app's package name, and the track id sits in the fifth column,
        // index 4.
        store("com.huawei.appmarket.commondata").rows[pkg] = arrayOf("0", "100", "200", "300", trackId)
        val heard = mutableListOf<Any?>()
        val callback = object : UTSCallback() { override fun invoke(vararg args: Any?): Any? = heard.add(args.single()) }
        // The same callback is passed twice, and the JS wrapper kept in fnJS is expected to be
        // reused rather than replaced. Both calls answer code 0.
        getTrackIdByJs(callback)
        val wrapper = callback.fnJS
        getTrackIdByJs(callback)
        assertSame(wrapper, callback.fnJS)
        assertEquals(listOf(0, 0), heard.map { (it as SnHwTrackidResult).code })
        assertEquals(trackId, (heard[0] as SnHwTrackidResult).trackId)
    }

    @Test
    fun oppoTrackInfoIsTheRawProviderAnswer() {
        val info = """{"key_track_ref":"r","status_code":"0","ext":"e"}"""
        // Oppo answers through call rather than query. The JSON under key_track_info is expected
        // back as it is, without being parsed.
        store("com.heytap.market.TrackProvider").calls["getTrackInfo"] = { bundle("key_track_info", info) }
        assertEquals(info, ask(::getOppoTrackInfo).oppoTrackInfo)
    }

    @Test
    fun vivoChannelIsReadForThisPackageAndOnlyASuccessIsCached() {
        var answer = """{"code":1,"message":"no channel"}"""
        // Answers only when the package_name extra is this app's package. A request naming any
        // other package gets null.
        store("com.bbk.appstore.provider.appstatus").calls["read_channel"] = { extras ->
            if (extras?.getString("package_name") == pkg) bundle("channelValue", answer) else null
        }
        // A channel answer with code 1 gives -1 and is not cached, so the next lookup reads the
        // provider again and gets ch-7.
        assertEquals(-1, ask(::getVivoChannel).code)
        answer = """{"code":0,"value":"ch-7"}"""
        assertEquals("ch-7", ask(::getVivoChannel).vivoChannel)
        answer = """{"code":0,"value":"ch-8"}"""
        // After a success the value ch-7 is kept, and the provider's new answer ch-8 is not read.
        assertEquals("ch-7", ask(::getVivoChannel).vivoChannel)
    }

    @Test
    fun xiaomiReferrerIsColumnOneOfThisPackagesRow() {
        store("com.xiaomi.market.provider.DirectMailProvider").apply {
            // Xiaomi's row has two columns, and the referrer is in the second, index 1.
            columns = arrayOf("package", "referrer")
            rows[pkg] = arrayOf(pkg, "utm_source=store")
        }
        assertEquals(listOf<Any?>(0, "utm_source=store"), ask(::getXiaomiInstallReferrer).let { listOf(it.code, it.xiaomiInstallReferrer) })
    }

    @Test
    fun honorWisePackageFieldsComeFromTheirColumns() {
        // Columns in order are a long click time, download time, install time, wise params, and a
        // value read into code. The null install time comes back as an empty string.
        store("com.hihonor.appmarket.commondata").rows[pkg] = arrayOf(1500L, "1700000000000", null, "wise", "media-1")
        val data = ask(::getHonorWisePackage).honorData!!
        assertEquals(listOf<Any?>("wise", 1500L, "1700000000000", "", "media-1"),
            listOf(data.wiseParams, data.clickTime, data.downloadTime, data.installTime, data.code))
    }

    @Test
    fun absentOrShortStoreAnswersGiveCodeMinusOne() {
        // No provider is registered for any store, so every lookup answers -1.
        val jobs = listOf(::getTrackId, ::getOppoTrackInfo, ::getVivoChannel, ::getXiaomiInstallReferrer, ::getHonorWisePackage)
        assertEquals(List(5) { -1 }, jobs.map { ask(it).code })

        // Each store now exists but answers too little. Huawei has four columns and no row, Honor
        // has a row only for another package, and Vivo's bundle lacks channelValue. Each lookup
        // still gives -1.
        store("com.huawei.appmarket.commondata").columns = arrayOf("c0", "c1", "c2", "c3")
        store("com.hihonor.appmarket.commondata").rows["other.package"] = arrayOf(1L, "a", "b", "c", "d")
        store("com.bbk.appstore.provider.appstatus").calls["read_channel"] = { bundle("other", "x") }
        assertEquals(List(3) { -1 }, listOf(::getTrackId, ::getHonorWisePackage, ::getVivoChannel).map { ask(it).code })
    }
}
