/*
 * Connects a uni-app JavaScript page to the Aliyun download manager, the orientation sensor and a
 * few endpoints that return test credentials. JS calls initDownloader first. It opens the download
 * database, registers this module as the download listener, loads saved records into
 * mDownloadMediaLists and copies the encryption assets. prepareVidSts or prepareVidAuth then asks
 * the manager for tracks, and the onPrepared result is kept in infos so that startDownload can
 * pick a track by its display quality name. Each non-null download callback is wrapped as {type,
 * data} and posted on the UI thread to the one callback set by setDownloadListener; with no
 * callback set, the event is dropped.
 */
package com.aliyun.player.uniplugin

import android.content.Context
import android.text.TextUtils
import android.view.OrientationEventListener
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.alivcplayerexpand.constants.GlobalPlayerConfig
import com.aliyun.player.alivcplayerexpand.util.Common
import com.aliyun.player.alivcplayerexpand.util.database.DatabaseManager
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadInfoListener
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadManager
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo
import com.aliyun.player.alivcplayerexpand.view.quality.QualityItem
import com.aliyun.player.aliyunplayerbase.bean.AliyunMps
import com.aliyun.player.aliyunplayerbase.bean.AliyunPlayAuth
import com.aliyun.player.aliyunplayerbase.bean.AliyunSts
import com.aliyun.player.aliyunplayerbase.net.GetAuthInformation
import com.aliyun.player.aliyunplayerbase.net.ServiceCommon
import com.aliyun.player.aliyunplayerbase.util.NetWatchdog
import com.aliyun.player.bean.ErrorCode
import com.aliyun.player.source.VidAuth
import com.aliyun.player.uniplugin.utils.DisplayUtils
import com.aliyun.player.uniplugin.utils.PlayerSourceUtil
import com.aliyun.private_service.PrivateService
import com.aliyun.svideo.common.okhttp.AlivcOkHttpClient
import com.aliyun.svideo.common.utils.FileUtils
import com.taobao.weex.WXSDKManager
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.feature.uniapp.utils.UniViewUtils
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.Request

@Suppress("UNUSED")
class SnAliyunPlayerModule : UniModule(), AliyunDownloadInfoListener {
    /**
     * Read from the current uni instance on every access instead of being cached, so it always
     * reflects mUniSDKInstance.
     */
    private val context: Context
        get() = mUniSDKInstance.context

    /**
     * Built lazily on first use, when the instance context is available. The download directory is
     * the app dir plus DOWNLOAD_DIR_PATH, and it is set before any method here reaches the
     * manager.
     */
    private val downloadManager by lazy {
        val downloadManager = AliyunDownloadManager.getInstance(context)
        downloadManager.setDownloadDir(FileUtils.getDir(context) + GlobalPlayerConfig.DOWNLOAD_DIR_PATH)
        downloadManager
    }
    /**
     * Holds the Common instance returned by copyAssets; it is only assigned, never read, in this
     * class.
     */
    private var commonUtils: Common? = null

    /**
     * 所有下载视频
     */
    private val mDownloadMediaLists: MutableList<AliyunDownloadMediaInfo> = ArrayList()
    /**
     * Tracks from the latest onPrepared, sorted by size. Each prepare replaces the whole list, and
     * startDownload searches only this list.
     */
    private var infos : MutableList<AliyunDownloadMediaInfo> = arrayListOf()
    /**
     * Only one JS receiver exists: setting a new callback replaces the old one, and null silences
     * all download events.
     */
    private var downloadCallback: UniJSCallback? = null
    internal var orientationCallback: UniJSCallback? = null

    /**
     * Created on the first setOrientationListener call, so the sensor listener does not exist
     * until JS asks for it.
     */
    private val orientationListener: OrientationEventListener by lazy {
        @Suppress("DEPRECATION")
        object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is sent when the device is near flat. It is dropped so callers
                // only receive angles from 0 to 359.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }
                // invokeAndKeepAlive keeps the JS callback usable, so it can be called on every
                // angle change instead of only once.
                orientationCallback?.invokeAndKeepAlive(orientation)
            }
        }
    }

    @UniJSMethod
    fun initDownloader(json: JSONObject) {
        // initDownloadInfo creates the database before initDataBase reads saved records from it,
        // so this order has to stay.
        initDownloadInfo()
        initCacheDir()
        initDataBase()
        copyAssets()
    }

    private fun copyAssets() {
        val encryptPath = FileUtils.getDir(context) + GlobalPlayerConfig.ENCRYPT_DIR_PATH
        // Copies the "encrypt" assets into the app dir. PrivateService is initialised with the
        // copied encryptedApp.dat only in onSuccess; on failure a toast shows the error and
        // encryption stays uninitialised.
        commonUtils = Common.getInstance(context).copyAssetsToSD("encrypt", encryptPath).apply {
            setFileOperateCallback(object : Common.FileOperateCallback {
                override fun onSuccess() {
                    //拷贝成功之后才能使用加密功能
                    PrivateService.initService(context, encryptPath + "encryptedApp.dat")
                }

                override fun onFailed(error: String) {
                    Toast.makeText(context, "encrypt copy error : $error", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * 初始化数据库并注册下载监听
     */
    private fun initDownloadInfo() {
        if (mDownloadMediaLists.isNotEmpty()) {
            mDownloadMediaLists.clear()
        }

        DatabaseManager.getInstance().createDataBase(context)
        // Registers this module so the manager's add, start, progress and other callbacks reach
        // fireEvent.
        downloadManager.addDownloadInfoListener(this)
    }

    private fun initCacheDir() {
        // getExternalFilesDir can return null when external storage is unavailable; in that case
        // PlayCacheConfig.mDir keeps its previous value.
        val sd = context.getExternalFilesDir(null)
        // The directory is created when missing, and mDir points at it either way.
        if (sd != null) {
            if (!sd.exists()) sd.mkdirs()
            GlobalPlayerConfig.PlayCacheConfig.mDir = sd.absolutePath
        }
    }

    private fun initDataBase() {
        if (mDownloadMediaLists.isNotEmpty()) {
            mDownloadMediaLists.clear()
        }
        // Clearing first means the list holds only database records, with no leftovers from an
        // earlier load.
        downloadManager.findDatasByDb { aliyunDownloadMediaInfoList -> mDownloadMediaLists.addAll(aliyunDownloadMediaInfoList) }
    }

    @UniJSMethod
    fun getAllDownloadVideos(callback: UniJSCallback) {
        // Registers the listener again so that events flow even when this is called without
        // initDownloader.
        downloadManager.addDownloadInfoListener(this)
        if (mDownloadMediaLists.isNotEmpty()) {
            mDownloadMediaLists.clear()
        }
        // Each record is turned into a JSONObject through a fastjson string round trip. quality_cn
        // is added only when quality is non-empty, and the whole array goes to the callback once.
        downloadManager.findDatasByDb { aliyunDownloadMediaInfoList ->
            mDownloadMediaLists.addAll(aliyunDownloadMediaInfoList)
            val result = mDownloadMediaLists.map {
                val json = JSON.parseObject(JSON.toJSONString(it))
                if (!TextUtils.isEmpty(it.quality)) {
                    json.put("quality_cn", QualityItem.getItem(context, it.quality, false).name)
                }
                json
            }
            callback.invoke(JSONArray(result))
        }
    }

    @UniJSMethod
    fun setDownloadListener(callback: UniJSCallback) {
        downloadCallback = callback
    }

    @UniJSMethod
    fun removeDownloadListener() {
        downloadCallback = null
    }

    @UniJSMethod
    fun is4GConnected(callback: UniJSCallback) {
        // Passes the boolean from NetWatchdog straight to JS.
        callback.invoke(NetWatchdog.is4GConnected(context))
    }

    @UniJSMethod
    fun prepareVidSts(data: JSONObject) {
        // The STS source is stored on the manager before prepareDownload. The track list comes
        // back later through onPrepared, not from this call.
        val sts = PlayerSourceUtil.createVidSts(data)
        downloadManager.setmVidSts(sts)
        downloadManager.prepareDownload(sts)
    }

    @UniJSMethod
    fun prepareVidAuth(data: JSONObject) {
        // Works the same way as prepareVidSts, but with a VidAuth source.
        val auth: VidAuth = PlayerSourceUtil.createVidAuth(data)
        downloadManager.setmVidAuth(auth)
        downloadManager.prepareDownload(auth)
    }

    @UniJSMethod
    fun disableDanmu(disable: Boolean) {
        // Writes a global config flag that other player code reads; nothing else happens here.
        GlobalPlayerConfig.PlayConfig.mDisableDanmu = disable
    }

    @UniJSMethod(uiThread = false)
    fun getSafeInsetLeft(): Int {
        // uiThread = false lets JS get the return value synchronously. The larger of the left and
        // right cutout insets is taken, converted from real px to weex px, then rounded. For
        // example, if the insets are 0 and 88, then 88 is converted.
        val left = UniViewUtils.getWeexPxByReal(
            max(
                DisplayUtils.getSafeInsetLeft(context),
                DisplayUtils.getSafeInsetRight(context)
            ).toFloat()
        )
        return left.roundToInt()
    }

    @UniJSMethod
    fun getTestStsInfo(callback: UniJSCallback) {
        // Result shape: code 0 with the STS bean parsed into JSON as data, or code -1 with the
        // error text as message. The next two test methods follow the same shape.
        GetAuthInformation().getVideoPlayStsInfo(object : GetAuthInformation.OnGetStsInfoListener {
            override fun onGetStsError(errorMsg: String) {
                val result = mapOf<String, Any>(
                    "code" to -1,
                    "message" to errorMsg
                )
                callback.invoke(result)
            }

            override fun onGetStsSuccess(dataBean: AliyunSts.StsBean) {
                val result = mapOf<String, Any>(
                    "code" to 0,
                    "data" to JSON.parseObject(JSON.toJSONString(dataBean))
                )
                callback.invoke(result)
            }

        })
    }

    @UniJSMethod
    fun getTestLiveStsInfo(callback: UniJSCallback) {
        GetAuthInformation().getVideoPlayLiveStsInfo(object : GetAuthInformation.OnGetStsInfoListener {
            override fun onGetStsError(errorMsg: String) {
                val result = mapOf<String, Any>(
                    "code" to -1,
                    "message" to errorMsg
                )
                callback.invoke(result)
            }

            override fun onGetStsSuccess(dataBean: AliyunSts.StsBean) {
                val result = mapOf<String, Any>(
                    "code" to 0,
                    "data" to JSON.parseObject(JSON.toJSONString(dataBean))
                )
                callback.invoke(result)
            }

        })
    }

    @UniJSMethod
    fun getTestMpsInfo(callback: UniJSCallback) {
        GetAuthInformation().getVideoPlayMpsInfo(object : GetAuthInformation.OnGetMpsInfoListener {
            override fun onGetMpsError(msg: String) {
                val result = mapOf<String, Any>(
                    "code" to -1,
                    "message" to msg
                )
                callback.invoke(result)
            }

            override fun onGetMpsSuccess(dataBean: AliyunMps.MpsBean) {
                val result = mapOf<String, Any>(
                    "code" to 0,
                    "data" to JSON.parseObject(JSON.toJSONString(dataBean))
                )
                callback.invoke(result)
            }

        })
    }

    @UniJSMethod
    fun getTestAuthInfo(callback: UniJSCallback) {
        // Same shape as the STS test, using the play-auth bean as data.
        GetAuthInformation().getVideoPlayAuthInfo(object : GetAuthInformation.OnGetPlayAuthInfoListener {
            override fun onGetPlayAuthError(msg: String) {
                val result = mapOf<String, Any>(
                    "code" to -1,
                    "message" to msg
                )
                callback.invoke(result)
            }

            override fun onGetPlayAuthSuccess(dataBean: AliyunPlayAuth.PlayAuthBean) {
                val result = mapOf<String, Any>(
                    "code" to 0,
                    "data" to JSON.parseObject(JSON.toJSONString(dataBean))
                )
                callback.invoke(result)
            }

        })
    }

    @UniJSMethod
    fun getTestVideoList(callback: UniJSCallback) {
        // Unlike the other test methods, an error is reported under "msg", with "fail" when the
        // exception has no message, and a success passes the raw response body as an unparsed
        // string.
        AlivcOkHttpClient.getInstance().get(ServiceCommon.GET_VIDEO_DEFAULT_LIST, object : AlivcOkHttpClient.HttpCallBack {
            override fun onError(request: Request, e: IOException) {
                val result = mapOf<String, Any>(
                    "code" to -1,
                    "msg" to (e.message ?: "fail")
                )
                callback.invoke(result)
            }

            override fun onSuccess(request: Request, result: String) {
                val data = mapOf<String, Any>(
                    "code" to 0,
                    "data" to result
                )
                callback.invoke(data)
            }

        })
    }

    override fun onPrepared(infos: MutableList<AliyunDownloadMediaInfo>) {
        // Sorts by size in ascending order, so the quality and list arrays share index order from
        // smallest to largest. For example, sizes 30 and 10 come out as 10 then 30.
        infos.sortWith { o1: AliyunDownloadMediaInfo, o2: AliyunDownloadMediaInfo ->
            o1.size.compareTo(o2.size)
        }
        this.infos = infos
        val result = mapOf<String, Any>(
            "quality" to JSONArray(infos.map {
                // Unlike list, this array maps every entry through QualityItem, even when its
                // quality is empty.
                QualityItem.getItem(context, it.quality, false).name
            }),
            "list" to JSONArray(infos.map {
                val json = JSON.parseObject(JSON.toJSONString(it))
                if (!TextUtils.isEmpty(it.quality)) {
                    json.put("quality_cn", QualityItem.getItem(context, it.quality, false).name)
                }
                json
            })
        )
        // JS receives {type: "prepared", data: {quality, list}}, and the quality names are what it
        // later passes to startDownload.
        fireEvent("prepared", result)
    }

    @UniJSMethod
    fun startDownload(quality: String) {
        // Matches on the display name, not the raw quality code, and takes the first match. With
        // no match, for example before any onPrepared has filled infos, a toast is shown.
        val info = infos.find {
            quality == QualityItem.getItem(context, it.quality, false).name
        }
        info?.let {
            _startDownload(it)
        } ?: Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show()
    }

    @UniJSMethod
    fun startDownload2(json: JSONObject) {
        // The record is rebuilt from JSON, so it skips the infos lookup and downloads exactly what
        // JS sends.
        val info = getDownloadMediaInfo(json)
        _startDownload(info)
    }

    private fun _startDownload(info: AliyunDownloadMediaInfo) {
        // A known record is restarted only when its saved file is missing. An empty savePath
        // becomes File(""), which does not exist, so such a record is restarted instead of being
        // rejected.
        if (mDownloadMediaLists.contains(info)) {
            // 已经添加
            with(mDownloadMediaLists[mDownloadMediaLists.indexOf(info)]) {
                val file = File(if (TextUtils.isEmpty(savePath)) "" else savePath)
                if (file.exists()) {
                    Toast.makeText(context, "请勿重复添加", Toast.LENGTH_SHORT).show()
                } else {
                    _startDownloadAndFireEvent(this)
                }
            }
        } else {
            _startDownloadAndFireEvent(info)
            if (!mDownloadMediaLists.contains(info)) {
                /**
                 * 有可能DownloadListener的onPrepared方法执行后，再添加到mDownloadMediaInfoList列表中
                 * 所以此处再添加一次，防止添加失败
                 */
                mDownloadMediaLists.add(0, info)
            }
        }
    }

    @UniJSMethod
    fun pauseDownload(json: JSONObject) {
        // Pause, resume and delete all act on a fresh object parsed from JSON; the manager decides
        // which download it matches.
        val info = getDownloadMediaInfo(json)
        downloadManager.pauseDownload(info)
    }

    @UniJSMethod
    fun resumeDownload(json: JSONObject) {
        val info = getDownloadMediaInfo(json)
        // Resuming uses the same path as starting, so JS also receives a start-download event.
        _startDownloadAndFireEvent(info)
    }

    @UniJSMethod
    fun deleteFile(json: JSONObject) {
        val info = getDownloadMediaInfo(json)
        downloadManager.deleteFile(info)
    }

    @UniJSMethod
    fun deleteAllFile() {
        downloadManager.deleteAllFile()
    }


    @UniJSMethod
    fun deleteDir(path: String) {
        // Paths outside the allowed directories are ignored without any event or error.
        if (!isInsideAppDir(path)) {
            return
        }
        FileUtils.deleteFD(path)
    }

    /**
     * Canonicalising resolves ".." and symlinks before the prefix test, so a path that climbs out
     * of the app dir is rejected. The app dir only accepts strict descendants, because a separator
     * is appended, while the cache dir accepts itself too. An IOException during resolution
     * returns false.
     */
    private fun isInsideAppDir(path: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        return try {
            val target = File(path).canonicalFile
            val appDir: String? = FileUtils.getDir(context)
            val cacheDir: String? = GlobalPlayerConfig.PlayCacheConfig.mDir
            val insideAppDir = !TextUtils.isEmpty(appDir) &&
                target.path.startsWith(File(appDir!!).canonicalFile.path + File.separator)
            val insideCacheDir = !TextUtils.isEmpty(cacheDir) && File(cacheDir!!).canonicalFile.let {
                target.path == it.path || target.path.startsWith(it.path + File.separator)
            }
            insideAppDir || insideCacheDir
        } catch (e: IOException) {
            false
        }
    }

    @UniJSMethod
    fun setOrientationListener(callback: UniJSCallback) {
        orientationCallback = callback
        // The callback is stored before enable so that the first angle reported after enable has a
        // receiver.
        orientationListener.enable()
    }

    @UniJSMethod
    fun removeOrientationListener() {
        orientationCallback = null
        // disable stops the sensor; the lazy listener is kept and can be enabled again later.
        orientationListener.disable()
    }

    private fun _startDownloadAndFireEvent(info: AliyunDownloadMediaInfo) {
        downloadManager.startDownload(info)
        // start-download is fired right after the manager call, whatever the outcome of the
        // download; failures arrive later as error events.
        fireEvent("start-download", infoToMap(info))
    }

    private fun getDownloadMediaInfo(json: JSONObject): AliyunDownloadMediaInfo {
        // Serialises to a string and binds it back, copying the matching JSON keys into a new
        // AliyunDownloadMediaInfo.
        return JSON.parseObject(json.toJSONString(), AliyunDownloadMediaInfo::class.java)
    }

    override fun onAdd(info: AliyunDownloadMediaInfo) {
        fireEvent("add", infoToMap(info))
    }

    override fun onStart(info: AliyunDownloadMediaInfo) {
        fireEvent("start", infoToMap(info))
    }

    override fun onProgress(info: AliyunDownloadMediaInfo, percent: Int) {
        // The percent sits beside the info map, so JS reads data.info.info for the record and
        // data.percent for the progress.
        val result = mapOf<String, Any>(
            "info" to infoToMap(info),
            "percent" to percent
        )
        fireEvent("progress", result)
    }

    override fun onStop(info: AliyunDownloadMediaInfo) {
        fireEvent("stop", infoToMap(info))
    }

    override fun onCompletion(info: AliyunDownloadMediaInfo) {
        fireEvent("completion", infoToMap(info))
    }

    override fun onError(
        info: AliyunDownloadMediaInfo,
        code: ErrorCode,
        msg: String,
        requestId: String
    ) {
        // code.name sends the enum constant's name as a string instead of a number.
        val result = mapOf<String, Any>(
            "code" to code.name,
            "info" to infoToMap(info),
            "msg" to msg,
            "requestId" to requestId
        )
        fireEvent("error", result)
    }

    override fun onWait(info: AliyunDownloadMediaInfo) {
        fireEvent("wait", infoToMap(info))
    }

    /**
     * A null info is ignored without firing any event; otherwise the record is removed from the
     * local list before JS is told.
     */
    override fun onDelete(info: AliyunDownloadMediaInfo?) {
        info?.let {
            if (mDownloadMediaLists.isNotEmpty()) {
                mDownloadMediaLists.remove(it)
            }
            fireEvent("delete", infoToMap(it))
        }
    }

    override fun onDeleteAll() {
        if (mDownloadMediaLists.isNotEmpty()) {
            mDownloadMediaLists.clear()
        }
        // Fired without data, so the JSON carries only type.
        fireEvent("deleteAll")
    }

    override fun onFileProgress(info: AliyunDownloadMediaInfo) {
        fireEvent("fileProgress", infoToMap(info))
    }


    private fun infoToMap(info: AliyunDownloadMediaInfo) : Map<String, JSONObject> {
        // Wrapping under "info" means most events reach JS as data.info.
        return mapOf("info" to JSON.parseObject(JSON.toJSONString(info)))
    }


    private fun runOnUiThread(runnable: Runnable) {
        WXSDKManager.getInstance().postOnUiThread(runnable, 0)
    }

    private fun fireEvent(name: String) {
        fireEvent(name, null)
    }

    private fun fireEvent(name: String, data: Map<String, Any>?) {
        // Posted with zero delay. downloadCallback is read when the runnable runs, so removing the
        // listener before then drops the event. The data key is omitted when data is null.
        runOnUiThread {
            downloadCallback?.run {
                val json = JSONObject()
                json["type"] = name
                if (data != null) {
                    json["data"] = data
                }
                invokeAndKeepAlive(json)
            }
        }
    }
}
