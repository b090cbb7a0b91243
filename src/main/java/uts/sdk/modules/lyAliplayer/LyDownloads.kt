/*
 * Runs offline video download tasks, each identified by a task id, in response to JSON commands. A
 * "list" command reports every persisted record, and all other actions work on one task. A "vid"
 * source is downloaded through an AliMediaDownloader whose listeners post their results to
 * LyAliBridge.main. A URL source is streamed by a worker on a small thread pool into "<id>.part",
 * which is renamed to "<id>.mp4" when it finishes. Each record is a JSONObject cached in memory
 * and mirrored into SharedPreferences under the task id. The vod and jobs maps mark which tasks
 * are active, and events go to the latest callback registered for the task.
 */
package uts.sdk.modules.lyAliplayer

import android.content.Context
import android.net.Uri

import com.aliyun.downloader.AliDownloaderFactory
import com.aliyun.downloader.AliMediaDownloader
import com.aliyun.player.source.VidAuth

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

object LyDownloads {
  private const val STORAGE_NAME = "ly-aliplayer-downloads"
  /**
   * One live downloader per vid task. Queued listener callbacks compare against this entry to tell
   * whether they still belong to the current instance.
   */
  private val vod = mutableMapOf<String, AliMediaDownloader>()
  /**
   * Cancel flag for each URL transfer. The entry stays until the worker's finally block posts its
   * removal, so it also covers the period while a transfer is stopping.
   */
  private val jobs = mutableMapOf<String, AtomicBoolean>()
  /**
   * In-memory copies of the persisted records. They are filled lazily by record() and written back
   * by save().
   */
  private val records = mutableMapOf<String, JSONObject>()
  /**
   * Holds the most recent callback per task. It is replaced by every command for that id and
   * dropped when the task completes or is removed.
   */
  private val callbacks = mutableMapOf<String, (String) -> Unit>()
  /**
   * At most two URL transfers run at the same time; any further transfers wait in the pool's
   * queue.
   */
  private val executor: ExecutorService = Executors.newFixedThreadPool(2)
  // URL 源只保存在当前进程，不写入持久记录。
  private val urlSources = mutableMapOf<String, String>()
  private val context: Context get() = UTSAndroid.getAppContext()!!
  /**
   * The folder is created on every access, so callers never see it missing.
   */
  private val folder: File get() = File(context.filesDir, STORAGE_NAME).also { it.mkdirs() }
  private val prefs get() = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)
  private fun validId(id: String) {
    // Restricting the id this way keeps it usable as a file name in "$id.part" and as a
    // preferences key. For example, "a/b" is rejected.
    require(id.matches(Regex("[a-zA-Z0-9_-]{1,80}"))) { "taskId must contain 1-80 letters, digits, _ or -" }
  }

  /**
   * On first access the record is read from prefs, or starts as an empty object. Later calls
   * return the same mutable object, so any put followed by save() persists.
   */
  private fun record(id: String) = records.getOrPut(id) { JSONObject(prefs.getString(id, "{}") ?: "{}") }
  private fun save(id: String) { prefs.edit().putString(id, record(id).toString()).apply() }
  /**
   * Adds taskId to the payload. When no callback is registered, nothing is emitted.
   */
  private fun event(id: String, type: String, data: JSONObject = JSONObject()) { data.put("taskId", id); callbacks[id]?.let { LyAliBridge.emit(it, type, data) } }

  // 只认下载目录内存在且非空的本地文件，损坏或越界记录不能误导 UI 进入就绪状态。
  private fun downloadedFile(path: String): File? {
    if (path.isBlank()) return null
    return runCatching {
      // "file:" URIs are reduced to their path, and relative paths are resolved against the
      // download folder.
      val local = if (path.startsWith("file:", true)) Uri.parse(path).path ?: return null else path
      val file = File(local).let { if (it.isAbsolute) it else File(folder, local) }.canonicalFile
      // Canonicalizing resolves ".." and symlinks before the prefix check. The trailing separator
      // excludes the folder itself and any sibling whose name starts the same. Any exception
      // thrown here yields null.
      if (!file.path.startsWith(folder.canonicalPath + File.separator) || !file.isFile || file.length() <= 0) null else file
    }.getOrDefault(null)
  }

  /**
   * Returns the total bytes of the file plus everything its playlists reference. It throws if any
   * referenced file is missing or is not local.
   */
  private fun assetSize(entry: File): Long = visit(mutableSetOf(), entry)

  /**
   * The seen set of canonical paths stops playlist cycles and counts each file once. For example,
   * a segment listed twice adds its size only once.
   */
  private fun visit(seen: MutableSet<String>, file: File): Long {
    val local = downloadedFile(file.path) ?: error("本地视频分片不存在")
    if (!seen.add(local.canonicalPath)) return 0L
    var size = local.length()
    if (!local.extension.equals("m3u8", true)) return size
    // 仅把 playlist 引用的分片计入大小。
    for (ref in local.readLines()) {
      val line = ref.trim()
      val refs = when {
        // Tag lines contribute their URI="..." attributes, such as a key file. Any other non-empty
        // line is treated as a segment reference.
        line.startsWith("#") -> Regex("URI=\"([^\"]+)\"").findAll(line).map { it.groupValues[1] }.toList()
        line.isNotEmpty() -> listOf(line)
        else -> emptyList()
      }
      for (item in refs) {
        val uri = Uri.parse(item)
        require(uri.scheme == null || uri.scheme.equals("file", true)) { "视频分片尚未保存在本地" }
        val path = uri.path ?: error("无效的视频分片路径")
        // A relative reference is resolved against the playlist's own directory. The recursive
        // downloadedFile call then requires the result to lie inside the download folder.
        val part = File(path).let { if (it.isAbsolute) it else File(local.parentFile, path) }
        size += visit(seen, part)
      }
    }
    return size
  }

  fun command(c: JSONObject, cb: (String) -> Unit) {
    if (c.getString("action") == "list") {
      val items = JSONArray()
      prefs.all.keys.forEach { id ->
        val item = record(id)
        // A record still marked downloading or preparing with no live downloader or job, for
        // example after a process restart, is shown as interrupted. This change is made only to
        // the cached record and is not saved.
        if (!vod.containsKey(id) && !jobs.containsKey(id) && listOf("downloading", "preparing").contains(item.optString("status")))
          item.put("status", "interrupted")
        if (item.optString("status") == "completed") {
          val path = item.optString("path")
          downloadedFile(path)?.let { valid ->
            // 已完成记录经本地文件校验后刷新路径和大小。
            if (valid.path != path || item.optString("sizeKind") != "asset-v1") {
              val result = runCatching { assetSize(valid) }
              result.onSuccess { size -> item.put("path", valid.path).put("size", size).put("sizeKind", "asset-v1"); save(id) }
              result.onFailure { item.put("status", "error").put("percent", 0).put("errorMessage", "本地视频分片不完整，请重新下载"); save(id) }
            }
          } ?: run {
            item.put("status", "error").put("percent", 0).put("errorMessage", "本地视频文件不存在，请重新下载")
            save(id)
          }
        }
        items.put(item)
      }
      LyAliBridge.emit(cb, "downloads", JSONObject().put("items", items))
      return
    }
    // The callback is stored before the action runs, so events from an earlier command for this id
    // now go to this caller.
    val id = c.getString("taskId"); validId(id); callbacks[id] = cb
    when (c.getString("action")) {
      "prepare" -> {
        require(id !in vod && id !in jobs) { "Task already active; pause or remove it first" }
        val source = c.getJSONObject("source")
        LyAliBridge.validateSource(source)
        // A completed record must be removed before its id can be prepared again.
        val item = record(id); require(item.optString("status") != "completed") { "Task already completed; remove it before reuse" }
        item.put("taskId", id).put("type", source.optString("type", "url")).put("title", c.optString("title")).put("status", "preparing")
        save(id)
        // Preparing a vid source finishes asynchronously in the prepared listener, while preparing
        // a URL source completes within this call.
        if (source.optString("type", "url") == "vid") prepareVod(id, source)
        else {
          val url = source.getString("url")
          // 只接受直链 MP4；HLS 走 VOD Downloader。
          val path = URL(url).path
          require(path.endsWith(".mp4", true)) { "URL download supports direct HTTP(S) MP4 only; use VidAuth for VOD HLS" }
          require(url.startsWith("https://") || url.startsWith("http://"))
          // The SHA-256 hex of the URL acts as a fingerprint. A different URL deletes the old
          // partial file so bytes from another resource are not appended.
          val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
          val hash = digest.joinToString("") { "%02x".format(it) }
          // 只有源地址指纹不变才复用半成品，避免拼错资源
          if (item.optString("sourceHash") != hash) File(folder, "$id.part").delete()
          item.put("sourceHash", hash)
          // The URL lives only in memory, so after a restart start fails until prepare is called
          // again.
          urlSources[id] = url
          item.put("status", "prepared")
          save(id)
          event(id, "downloadPrepared")
        }
      }
      "start" -> {
        if (record(id).optString("type") == "vid") {
          val downloader = vod[id] ?: error("Prepare again with fresh PlayAuth before resuming")
          require(record(id).optString("status") in listOf("prepared", "paused")) { "Task not ready" }
          val tracks = record(id).optJSONArray("tracks") ?: JSONArray()
          // The default is the first track's index, or -1 when there are no tracks, in which case
          // the next check fails.
          var selected = c.optInt("index", if (tracks.length() > 0) tracks.getJSONObject(0).getInt("index") else -1)
          require((0 until tracks.length()).any { tracks.getJSONObject(it).getInt("index") == selected }) { "Invalid download track" }
          val track = (0 until tracks.length()).map { tracks.getJSONObject(it) }.first { it.getInt("index") == selected }
          record(id).put("size", track.optLong("size"))
          downloader.selectItem(selected)
          record(id).put("index", selected).put("status", "downloading")
          save(id)
          // Progress, errors and completion arrive later through the listeners registered in
          // prepareVod.
          downloader.start()
        } else startUrl(id)
      }
      "pause" -> {
        require(record(id).optString("status") !in listOf("", "completed")) { "Task not started or already completed" }
        // For a URL task this only raises the flag. The worker stops at its next loop check and
        // keeps the .part file for resuming.
        jobs[id]?.set(true)
        // The vid downloader is released and dropped, so resuming requires a new prepare.
        vod.remove(id)?.let { it.stop(); it.release() }
        record(id).put("status", "paused"); save(id); event(id, "downloadPaused")
      }
      "remove" -> {
        // URL 传输线程仍在运行时不能删除，避免活动线程重建半成品。
        require(!jobs.containsKey(id)) { "Pause and wait for URL transfer to stop before removing" }
        // completedOnly 时只删除已完成或出错的任务。
        require(!c.optBoolean("completedOnly") || record(id).optString("status") in listOf("completed", "error")) { "下载任务状态已变化，请刷新后重试" }
        vod.remove(id)?.let { it.stop(); it.release() }
        File(folder, "$id.mp4").delete(); File(folder, "$id.part").delete()
        // A recorded path is deleted only when it lies inside the download folder.
        record(id).optString("path").takeIf { it.isNotBlank() }?.let { File(it).takeIf { f -> f.canonicalPath.startsWith(folder.canonicalPath + File.separator) }?.delete() }
        // The callback is removed after the event is sent, so the removal notice still reaches the
        // caller.
        records.remove(id); urlSources.remove(id); prefs.edit().remove(id).apply(); event(id, "downloadRemoved"); callbacks.remove(id)
      }
      else -> error("Unknown download action")
    }
  }

  /**
   * Creates the downloader and registers it in vod before prepare() is called. Each listener posts
   * to the main handler and checks that it still owns vod[id] before touching the record.
   */
  private fun prepareVod(id: String, source: JSONObject) {
    // 下载前初始化安全下载模块。
    LyAliBridge.initSecureDownload()
    val downloader = AliDownloaderFactory.create(context).also { vod[id] = it }
    downloader.setSaveDir(folder.absolutePath)
    downloader.setOnPreparedListener { info ->
      LyAliBridge.main.post {
        // 回调可能在 remove 后仍在排队，只有仍是当前实例才处理。
        if (vod[id] != downloader) return@post
        val tracks = JSONArray()
        // 只保留有视频高度的轨道。
        info.trackInfos?.filter { it.videoHeight > 0 }?.forEach { tracks.put(LyAliBridge.trackJson(it)) }
        record(id).put("status", "prepared").put("vid", source.getString("vid")).put("tracks", tracks)
        save(id)
        event(id, "downloadPrepared", JSONObject().put("tracks", tracks))
      }
    }
    downloader.setOnProgressListener(object : AliMediaDownloader.OnProgressListener {
      override fun onDownloadingProgress(percent: Int) {
        LyAliBridge.main.post {
          if (vod[id] != downloader) return@post
          record(id).put("percent", percent); save(id)
          event(id, "downloadProgress", JSONObject().put("percent", percent))
        }
      }
      override fun onProcessingProgress(percent: Int) {}
    })
    downloader.setOnErrorListener { info ->
      LyAliBridge.main.post {
        if (vod[id] != downloader) return@post
        record(id).put("status", "error"); save(id)
        val message = if ((info.msg ?: "").contains("Encrypt file is not match", true))
          "安全下载校验失败：请确认 encryptedApp.dat 绑定的签名 SHA1 与当前安装包一致" else info.msg ?: "Download failed"
        event(id, "error", JSONObject().put("message", message))
        // The failed downloader is released and removed, so start asks for a new prepare.
        vod.remove(id)?.release()
      }
    }
    downloader.setOnCompletionListener {
      LyAliBridge.main.post {
        if (vod[id] != downloader) return@post
        // A null filePath becomes an empty string, which downloadedFile treats as no file.
        val completed = downloadedFile(downloader.filePath.orEmpty())
        if (completed == null) {
          // 未找到有效的本地文件时标记为错误。
          record(id).put("status", "error").put("percent", 0).put("errorMessage", "未找到下载文件，请重新下载")
          save(id)
          event(id, "error", JSONObject().put("message", "未找到下载文件，请重新下载"))
        } else {
          // 保存大小按 playlist 引用的本地文件统计。
          val objectSize = runCatching { assetSize(completed) }.getOrNull()
          record(id).put("status", "completed").put("percent", 100).put("path", completed.path).remove("errorMessage")
          if (objectSize != null) record(id).put("size", objectSize).put("sizeKind", "asset-v1")
          else record(id).remove("sizeKind")
          save(id); event(id, "downloadCompleted", JSONObject().put("path", completed.path))
        }
        // The task is inactive after completion, and later commands must register a callback
        // again.
        vod.remove(id)?.release(); callbacks.remove(id)
      }
    }
    downloader.prepare(VidAuth().apply { setVid(source.getString("vid")); setPlayAuth(source.getString("playAuth")); setRegion(source.optString("region", "cn-shanghai")) })
  }

  private fun startUrl(id: String) {
    // 暂停仅设置取消标记，传输线程可能仍在收尾；此时重启会让两个线程追加同一文件。
    require(id !in jobs) { "Task is already running or stopping" }
    val url = urlSources[id] ?: error("Prepare URL again before resuming")
    val cancelled = AtomicBoolean(false); jobs[id] = cancelled
    record(id).put("status", "downloading"); save(id)
    executor.execute {
      var transfer: HttpURLConnection? = null
      try {
        // Resumes from however many bytes the .part file already holds.
        val part = File(folder, "$id.part"); var downloaded = if (part.exists()) part.length() else 0L
        val connection = URL(url).openConnection() as HttpURLConnection
        transfer = connection
        connection.connectTimeout = 15000; connection.readTimeout = 15000
        // For example, with 1000 bytes on disk the header is "bytes=1000-".
        if (downloaded > 0) connection.setRequestProperty("Range", "bytes=$downloaded-")
        val code = connection.responseCode
        require(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) { "HTTP $code" }
        if (code == HttpURLConnection.HTTP_PARTIAL && downloaded > 0) {
          // The server must confirm it is resuming at the same offset, for example with a header
          // starting "bytes 1000-".
          require(connection.getHeaderField("Content-Range")?.startsWith("bytes $downloaded-") == true) { "Invalid resume range" }
        }
        // A 200 response means the range was ignored, so the download restarts from zero and the
        // file is truncated below.
        if (code == HttpURLConnection.HTTP_OK) downloaded = 0
        val remaining = connection.contentLength.toLong()
        // For example, 1000 existing bytes plus a Content-Length of 4000 gives 5000. An unknown
        // length gives -1.
        val total = if (remaining < 0) -1L else downloaded + remaining
        LyAliBridge.main.post { if (total > 0) { record(id).put("size", total); save(id) } }
        RandomAccessFile(part, "rw").use { output ->
          if (downloaded == 0L) output.setLength(0)
          output.seek(downloaded)
          connection.inputStream.use { input ->
            var lastReport = 0L
            val buffer = ByteArray(65536)
            while (!cancelled.get()) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read); downloaded += read
              // 进度每 500ms 合并投递，避免打爆 UI 队列
              if (System.currentTimeMillis() - lastReport > 500) {
                lastReport = System.currentTimeMillis()
                // For example, 2500 of 5000 bytes reports 50. When the total is unknown, -1 is
                // reported.
                val percent = if (total > 0) (downloaded * 100 / total).toInt() else -1
                LyAliBridge.main.post { event(id, "downloadProgress", JSONObject().put("percent", percent)) }
              }
            }
          }
        }
        // A cancelled transfer skips finalizing and leaves the .part file for a later start.
        if (!cancelled.get()) {
          // When the total size is known, the file must match it exactly before it is renamed.
          require(total < 0 || part.length() == total) { "Incomplete download" }
          val final = File(folder, "$id.mp4"); require(part.renameTo(final)) { "Cannot finalize file" }
          LyAliBridge.main.post {
            record(id).put("status", "completed").put("path", final.absolutePath); save(id)
            event(id, "downloadCompleted", JSONObject().put("path", final.absolutePath)); callbacks.remove(id)
          }
        }
      } catch (error: Exception) {
        // Exceptions that follow a pause are not reported as errors.
        if (!cancelled.get()) {
          val message = error.message ?: "Download failed"
          LyAliBridge.main.post { record(id).put("status", "error"); save(id); event(id, "error", JSONObject().put("message", message)) }
        }
      } finally {
        // 连接只关闭，不删除 .part
        transfer?.disconnect()
        // Removing the job entry on the main handler lets start run again. The stopped event is
        // sent only when the transfer was cancelled.
        LyAliBridge.main.post { jobs.remove(id); if (cancelled.get()) event(id, "downloadStopped") }
      }
    }
  }
}
