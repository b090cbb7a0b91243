/*
 * Connects JSON-string calls from the uni-app side to an AliPlayer instance and reports results
 * through a string callback. open and createView parse the options, check the source, load the
 * secure-download key once and replace any existing PlayerSession, keeping one session in
 * `session`. command and download post their JSON to that session, or to LyDownloads, on the main
 * thread. PlayerSession builds the video surface and controls either in a full-screen Dialog or
 * inside a caller-supplied FrameLayout, and turns player listeners into UI updates and events.
 * Each event reaches the callback as a JSON string with "type" and "data" fields, posted to the
 * main looper.
 */
package uts.sdk.modules.lyAliplayer

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.nativeclass.CacheConfig
import com.aliyun.player.nativeclass.TrackInfo
import com.aliyun.player.source.UrlSource
import com.aliyun.player.source.VidAuth
import com.aliyun.private_service.PrivateService
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object LyAliBridge {
    /**
     * Main-looper handler. open, command and download run their work through it, and emit uses it
     * for every callback delivery, so views and callbacks are touched from the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Only one session is live at a time. open and createView close the previous one first, and
     * close clears this field only while it still points at the closing session.
     */
    private var session: PlayerSession? = null
    /**
     * Becomes true only after PrivateService.initService returns. If reading the asset or
     * initialising throws, it stays false and the next open tries again.
     */
    private var secureDownloadInitialized = false

    // Loads the secure-download verification file into PrivateService once.
    internal fun initSecureDownload() {
        if (secureDownloadInitialized) return
        val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("App context unavailable")
        // Reads the whole asset into memory. A missing asset throws here, and the callers turn
        // that into an "error" event.
        val key = context.assets.open("ly-aliplayer/encryptedApp.dat").use { it.readBytes() }
        require(key.isNotEmpty()) { "安全下载校验文件为空" }
        PrivateService.initService(context, key)
        secureDownloadInitialized = true
    }

    /**
     * Returns Handler.post's result, which only says the runnable was queued, not that the player
     * opened. Setup failures arrive later as an "error" event on the callback.
     */
    fun open(raw: String, callback: (String) -> Unit): Boolean = main.post {
        try {
            val options = JSONObject(raw)
            validateSource(options)
            initSecureDownload()
            // Closing the old session first delivers its "closed" event and releases its player
            // before the new one is built.
            session?.close()
            // The session is stored before open runs, so one whose open throws can still be closed
            // by the next open.
            session = PlayerSession(options, callback)
            session?.open()
        } catch (e: Exception) { emit(callback, "error", JSONObject().put("message", e.message ?: "open failed")) }
    }

    fun createView(raw: String, callback: (String) -> Unit): FrameLayout {
        // This lookup sits outside the try, so a missing activity throws to the caller instead of
        // becoming an "error" event.
        val activity = UTSAndroid.getUniActivity() ?: throw IllegalStateException("Activity unavailable")
        val host = FrameLayout(activity)
        // Runs without posting. The host is returned even when setup fails; it then stays empty
        // and only an "error" event is sent.
        try {
            val options = JSONObject(raw)
            validateSource(options)
            initSecureDownload()
            session?.close()
            session = PlayerSession(options, callback, host)
            session?.open()
        } catch (e: Exception) { emit(callback, "error", JSONObject().put("message", e.message ?: "open failed")) }
        return host
    }

    fun releaseView(host: FrameLayout) {
        // Identity check, so releasing a host that a newer session has already replaced leaves
        // that newer session running.
        if (session?.host === host) session?.close()
    }

    fun command(raw: String) {
        main.post {
            // A malformed JSON string or a throwing command becomes the current session's "error"
            // event. With no session, both the command and its error are dropped.
            try { session?.command(JSONObject(raw)) } catch (e: Exception) { session?.error(e.message ?: "command failed") }
        }
    }

    fun download(raw: String, callback: (String) -> Unit) {
        main.post {
            // Parse failures and anything LyDownloads.command throws are reported as an "error"
            // event on the callback passed here.
            try { LyDownloads.command(JSONObject(raw), callback) } catch (e: Exception) {
                emit(callback, "error", JSONObject().put("message", e.message ?: "download failed"))
            }
        }
    }

    internal fun validateSource(o: JSONObject) {
        // A missing type counts as "url", and any type other than "vid" is checked as a URL. For
        // example, {"type":"vid","vid":"a"} fails because playAuth is blank.
        if (o.optString("type", "url") == "vid") {
            require(o.optString("vid").isNotBlank() && o.optString("playAuth").isNotBlank()) { "vid and playAuth are required" }
        } else {
            val url = o.optString("url")
            require(url.startsWith("https://") || url.startsWith("http://") || url.startsWith("file://")) { "Unsupported URL" }
        }
    }

    internal fun emit(cb: (String) -> Unit, type: String, data: JSONObject = JSONObject()) {
        // Delivery is always posted, even when emit is already called on the main thread, so the
        // callback runs in a later message.
        main.post { cb(JSONObject().put("type", type).put("data", data).toString()) }
    }

    /**
     * A null vodDefinition becomes "" so the "definition" key is always present in the track JSON.
     */
    internal fun trackJson(track: TrackInfo): JSONObject = JSONObject().put("index", track.index).put("definition", track.vodDefinition ?: "").put("height", track.videoHeight).put("bitrate", track.videoBitrate).put("size", track.vodFileSize)

    /**
     * Owns one player, one Dialog and one view tree. With host null the player lives in its own
     * Dialog. With a host it is embedded in that view and uses the Dialog only while fullscreen.
     */
    private class PlayerSession(val options: JSONObject, val cb: (String) -> Unit, val host: FrameLayout? = null) {
        private val activity = UTSAndroid.getUniActivity() ?: throw IllegalStateException("Activity unavailable")
        private val player = AliPlayerFactory.createAliPlayer(activity)
        // Either the standalone screen or the fullscreen container, depending on host. Its dismiss
        // and key listeners are set in open.
        private val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar)
        // Video or VOD tracks from the last prepare. The prepared listener and the quality switch
        // look up entries by vodDefinition.
        private val tracks = mutableListOf<TrackInfo>()
        // Collects definitions from tracks and from option lists. Only switchChapter clears it, so
        // definitions seen for an earlier source stay in the quality menu.
        private val qualityDefinitions = mutableSetOf<String>()
        private var prepared = false
        private var closed = false
        private var playing = false
        private var seeking = false
        // Set when progress passes previewMs. While set, the "play" command is ignored, and the
        // play button or a double tap restarts from 0.
        private var previewEnded = false
        // A missing or non-quality definition falls back to "FD". For example, "auto" or "" both
        // become "FD".
        private var currentDefinition = options.optString("definition", "FD").takeIf { it.isQualityDefinition() } ?: "FD"
        private lateinit var content: FrameLayout
        private lateinit var time: TextView
        private lateinit var seek: SeekBar
        private lateinit var playButton: Button
        private lateinit var qualityButton: Button
        private lateinit var speedButton: Button
        private var catalogueButton: Button? = null
        private var chapterTitle: TextView? = null
        private lateinit var fullButton: Button
        private lateinit var pauseMark: ImageView
        private lateinit var watermarkView: ImageView
        private var menuPanel: View? = null
        private val accent = Color.rgb(94, 139, 255)
        // These three values, and originalOrientation below, are captured at construction, before
        // any fullscreen change, so restoreWindow can put the activity window back.
        private val originalSystemUi = activity.window.decorView.systemUiVisibility
        private val originalWindowFlags = activity.window.attributes.flags
        private val originalBrightness = activity.window.attributes.screenBrightness
        // Negative values become 0, which turns the preview limit off.
        private val previewMs = options.optLong("previewMs", 0L).coerceAtLeast(0L)
        // Registered in open and unregistered in close. Each callback ignores activities other
        // than the session's own.
        private val lifecycle = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(current: Activity, state: Bundle?) {}
            override fun onActivityStarted(current: Activity) {}
            override fun onActivityResumed(current: Activity) {
                if (current == activity && !closed && resumeOnForeground) {
                    resumeOnForeground = false
                    // Restarts only playback that onActivityPaused stopped. The flag is cleared so
                    // a second resume does not start playback again.
                    player.start()
                }
            }
            override fun onActivityPaused(current: Activity) {
                if (current == activity && !closed) {
                    // Records whether playback was running at pause time, so a resume does not
                    // start a video the user had paused.
                    resumeOnForeground = playing
                    player.pause()
                }
            }
            override fun onActivityStopped(current: Activity) {}
            override fun onActivitySaveInstanceState(current: Activity, state: Bundle) {}
            override fun onActivityDestroyed(current: Activity) {
                // Destroying the host activity closes the session, which releases the player and
                // restores the window.
                if (current == activity) close()
            }
        }
        private var full = false
        private var resumeOnForeground = false
        private val originalOrientation = activity.requestedOrientation
        // Consumed by the next prepared callback and reset to 0 there. Quality switches,
        // refreshAuth and switchChapter set it again before re-preparing, so the player keeps its
        // place.
        private var initialPosition = options.optLong("position", 0L)
        // Read at each prepare to decide whether to start. Quality switches and refreshAuth
        // overwrite it with the current playing state.
        private var resumeAfterPrepare = options.optBoolean("autoPlay", true)

        private fun event(type: String, data: JSONObject = JSONObject()) {
            // Events are dropped once closed. Each one is tagged with the options' sourceId, which
            // switchChapter can replace. Note that the passed data object itself is modified.
            if (!closed) {
                emit(cb, type, data.put("_sourceId", options.optString("sourceId")))
            }
        }

        fun error(message: String) = event("error", JSONObject().put("message", message))

        // Must be called once, on the main thread, right after construction. Player listeners are
        // registered before setPreferredSource calls prepare, so the first prepared and state
        // callbacks are not missed.
        fun open() {
            activity.application.registerActivityLifecycleCallbacks(lifecycle)
            val root = FrameLayout(activity)
            root.setBackgroundColor(Color.BLACK)
            content = root
            val surface = SurfaceView(activity)
            root.addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The surface can be destroyed and recreated when the view moves between host and
            // Dialog for fullscreen. The display is therefore detached on destroy and reattached
            // on each create.
            surface.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    if (!closed) {
                        player.setDisplay(holder)
                        player.surfaceChanged()
                    }
                }
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    if (!closed) player.surfaceChanged()
                }
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    if (!closed) player.setDisplay(null)
                }
            })
            // Centered pause badge. The state listener shows it only when showPauseMark is true
            // and the player state is IPlayer.paused.
            pauseMark = ImageView(activity).apply {
                setImageBitmap(activity.assets.open("ly-aliplayer/pause.png").use { BitmapFactory.decodeStream(it) })
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(20), dp(20), dp(20), dp(20))
                background = rounded(0x88000000.toInt(), 32)
                visibility = View.GONE
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            root.addView(pauseMark, FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER))
            watermarkView = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            root.addView(watermarkView)
            loadWatermark()
            // The top bar with a back button and the title exists only in standalone Dialog mode.
            // Embedded players get no top bar, and chapterTitle stays null.
            val topBar = if (host == null) {
                LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(4), dp(16), dp(4))
                    background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xDD000000.toInt(), 0x22000000))
                    addView(Button(activity).apply {
                        text = "返回"
                        styleButton(this, false)
                        // The back button ends the whole session, not just fullscreen.
                        setOnClickListener { close() }
                    }, LinearLayout.LayoutParams(dp(76), dp(40)).apply { rightMargin = dp(12) })
                    chapterTitle = TextView(activity).apply {
                        text = options.optString("title", "视频播放")
                        textSize = 15f
                        setTextColor(Color.WHITE)
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }
                    addView(chapterTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            } else null
            if (topBar != null) {
                root.addView(topBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56), Gravity.TOP))
            }
            val panel = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, 0xB3000000.toInt(), 0xEF000000.toInt()))
                setPadding(dp(12), dp(12), dp(12), dp(16))
            }
            time = TextView(activity).apply { setTextColor(0xFFCDD4E0.toInt()); textSize = 12f; typeface = Typeface.MONOSPACE; setPadding(dp(6), 0, 0, dp(4)); text = "加载中..." }
            panel.addView(time)
            // The bar runs 0..1000 as per-mille of duration, so its value does not depend on the
            // video length.
            seek = SeekBar(activity).apply {
                max = 1000
                progressTintList = ColorStateList.valueOf(accent)
                progressBackgroundTintList = ColorStateList.valueOf(0x55FFFFFF)
                thumbTintList = ColorStateList.valueOf(Color.WHITE)
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(seekBar: SeekBar) { seeking = true }
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // The target is duration × progress / 1000, clamped by limitPosition. For
                        // example, duration 600000 ms and progress 250 seek to 150000 ms, unless a
                        // shorter preview caps it.
                        if (prepared) player.seekTo(limitPosition(player.duration * progress / 1000), IPlayer.SeekMode.Accurate)
                        // Cleared after the seek, so progress updates do not fight the thumb while
                        // it is dragged.
                        seeking = false
                    }
                })
            }
            panel.addView(seek, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)))
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER }
            playButton = addControl(row, "▶ 播放", true) {
                if (!closed && prepared) {
                    if (playing) player.pause() else {
                        // After a preview stop, play restarts from 0 instead of resuming at the
                        // preview limit, which would trigger previewEnd again.
                        if (previewEnded) {
                            previewEnded = false
                            player.seekTo(0, IPlayer.SeekMode.Accurate)
                        }
                        player.start()
                    }
                }
            }
            qualityButton = addControl(row, definitionLabel(currentDefinition)) {
                qualityMenu()
            }
            qualityButton.visibility = if (options.optBoolean("showQuality", true)) View.VISIBLE else View.GONE
            speedButton = addControl(row, "${options.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 4f)}×") {
                // Fixed speed list. The chosen value is set on the player directly, with no clamp.
                val values = arrayOf("0.5", "0.75", "1.0", "1.25", "1.5", "2.0", "3.0", "4.0")
                // The current speed is highlighted by comparing within 0.001. A speed not in the
                // list, such as 1.1 from options, gives index -1 and nothing is highlighted.
                showChoices("播放速度", values.map { "${it}×" }.toTypedArray(), values.indexOfFirst { abs(it.toFloat() - player.speed) < 0.001f }) { index ->
                    player.speed = values[index].toFloat()
                    speedButton.text = "${values[index]}×"
                }
            }
            // The catalogue button is added only when showCatalogue is true and chapters is a
            // non-empty array.
            if (options.optBoolean("showCatalogue", false) && (options.optJSONArray("chapters")?.length() ?: 0) > 0) {
                catalogueButton = addControl(row, "目录") { catalogueMenu() }
            }
            fullButton = addControl(row, "全屏") { fullscreen(!full) }
            panel.addView(row)
            root.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            val spinner = ProgressBar(activity)
            root.addView(spinner, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
            // Toggles the bottom panel and top bar together. The touch listener always consumes
            // touches, so this runs only through performClick from the single-tap handler.
            root.setOnClickListener {
                controlsVisible = !controlsVisible
                val visibility = if (controlsVisible) View.VISIBLE else View.GONE
                panel.visibility = visibility
                topBar?.visibility = visibility
            }
            // Per-gesture state captured by the touch listener. Each ACTION_DOWN resets it.
            var startX = 0f
            var startY = 0f
            var startPosition = 0L
            var targetPosition = 0L
            var horizontal = false
            var vertical = false
            var leftSide = false
            var ended = false
            var startBrightness = 0.5f
            var startVolume = 1f
            val hint = TextView(activity).apply {
                textSize = 20f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = rounded(0xCC171D2A.toInt(), 12)
                setPadding(dp(20), dp(14), dp(20), dp(14))
                visibility = View.GONE
            }
            root.addView(hint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // onDown returns true so the detector receives the rest of the gesture.
            val gesture = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(event: MotionEvent) = true
                // Single tap is confirmed only after the double-tap timeout, so a double tap does
                // not also toggle the controls.
                override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                    if (!closed && !seeking) root.performClick()
                    return true
                }
                override fun onDoubleTap(event: MotionEvent): Boolean {
                    // Double tap is ignored while a choice menu is open.
                    if (menuPanel == null) togglePlayback()
                    return true
                }
            })
            // Long press is disabled so that holding a finger still before dragging does not end
            // the gesture as a long press.
            gesture.setIsLongpressEnabled(false)
            // Horizontal drag seeks; vertical drag sets brightness on the left half and volume on the right half.
            root.setOnTouchListener { _, event ->
                gesture.onTouchEvent(event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                        startPosition = player.currentPosition
                        targetPosition = startPosition
                        horizontal = false
                        vertical = false
                        ended = false
                        // The side is fixed at touch-down, so a vertical drag that crosses the
                        // middle keeps adjusting the same setting.
                        leftSide = startX < root.width / 2f
                        // Brightness lives on the Dialog window when the player is shown there
                        // (standalone or fullscreen), and on the activity window otherwise.
                        val window = if (host == null || full) dialog.window ?: activity.window else activity.window
                        startBrightness = window.attributes.screenBrightness
                        // A negative screenBrightness means the window follows the system setting,
                        // and the negated >= test also catches NaN. The fallback scales the system
                        // value from 0..255, so 128 becomes about 0.5.
                        if (!(startBrightness >= 0f)) startBrightness = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
                        startVolume = player.volume.coerceIn(0f, 1f)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // After a cancel or a second finger, the rest of the gesture is ignored
                        // until the next ACTION_DOWN.
                        if (ended || event.pointerCount != 1) return@setOnTouchListener true
                        val dx = event.x - startX
                        val dy = event.y - startY
                        // The axis is chosen once, after the finger moves more than 12dp, and one
                        // axis must exceed the other by 1.2×. For example, dx 30 and dy 20 count
                        // as horizontal (30 > 24). dx 30 and dy 28 pick neither, so the check
                        // repeats on later moves.
                        if (!horizontal && !vertical && max(abs(dx), abs(dy)) > dp(12)) {
                            horizontal = abs(dx) > abs(dy) * 1.2f
                            vertical = abs(dy) > abs(dx) * 1.2f
                        }
                        if (horizontal && prepared && player.duration > 0 && event.pointerCount == 1) {
                            seeking = true
                            // A drag across the full width equals 120000 ms. For example, a 270px
                            // drag on a 1080px-wide view moves the target by 30000 ms.
                            val delta = dx / root.width.coerceAtLeast(1) * 120_000L
                            // Clamped to the preview limit or duration, and never below 0. Only
                            // the hint changes here; the seek happens on ACTION_UP.
                            targetPosition = limitPosition((startPosition + delta).toLong()).coerceAtMost(player.duration)
                            hint.text = (if (targetPosition >= startPosition) "快进  " else "快退  ") + format(targetPosition) + " / " + format(player.duration)
                            hint.visibility = View.VISIBLE
                        } else if (vertical) {
                            // Upward drags increase the value. A drag over the full height changes
                            // it by 1.0.
                            val change = -dy / root.height.coerceAtLeast(1)
                            // Brightness is kept at 0.01 or above, while volume may reach 0. For
                            // example, brightness 0.5 plus a change of 0.3 gives 0.8.
                            val value = ((if (leftSide) startBrightness else startVolume) + change).coerceIn(if (leftSide) 0.01f else 0f, 1f)
                            if (leftSide) {
                                val window = if (host == null || full) dialog.window ?: activity.window else activity.window
                                window.attributes = window.attributes.also { it.screenBrightness = value }
                            } else {
                                player.setVolume(value)
                                // Volume 0 also sets mute, and any higher value clears it.
                                player.setMute(value <= 0f)
                            }
                            hint.text = (if (leftSide) "亮度  " else "音量  ") + "${(value * 100).toInt()}%"
                            hint.visibility = View.VISIBLE
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // The seek is applied only on release, and only if a horizontal drag was
                        // in progress with a prepared player.
                        if (horizontal && seeking && prepared) player.seekTo(targetPosition, IPlayer.SeekMode.Accurate)
                        seeking = false
                        hint.visibility = View.GONE
                    }
                    // A cancel or a second finger abandons the gesture without seeking and blocks
                    // further moves.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                        seeking = false
                        horizontal = false
                        vertical = false
                        ended = true
                        hint.visibility = View.GONE
                    }
                }
                // Always consumes the event, so the root's own click handling never runs from
                // touches.
                true
            }
            // Standalone: dismissing the Dialog closes the session. Embedded: it leaves
            // fullscreen. Re-entry from close or fullscreen(false) returns early, because closed
            // or full has already changed.
            dialog.setOnDismissListener { if (host == null) close() else if (full && !closed) fullscreen(false) }
            // Back is handled only when the Dialog is the player's screen. It acts on key up but
            // consumes both down and up, so the activity never sees the press.
            dialog.setOnKeyListener { _, key, event -> if (key == KeyEvent.KEYCODE_BACK && (host == null || full)) { if (event.action == KeyEvent.ACTION_UP) if (host == null) close() else fullscreen(false); true } else false }
            if (host != null) {
                host.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Embedded mode keeps the screen on through the host view. Standalone mode sets
                // the window flag below instead, and close clears the host's flag.
                host.keepScreenOn = true
            } else {
                dialog.setContentView(root)
                dialog.show()
                // Layout and flags are applied after show, once the Dialog's window is attached.
                dialog.window?.apply { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            // Runs after every prepare, including quality, auth and chapter switches. It re-reads
            // tracks and applies the saved position and play state.
            player.setOnPreparedListener {
                if (!closed) {
                    prepared = true
                    spinner.visibility = View.GONE
                    tracks.clear()
                    // Only VOD or video tracks are kept, and no track info leaves the list empty.
                    tracks.addAll(player.mediaInfo?.trackInfos?.filter { it.type == TrackInfo.Type.TYPE_VOD || it.type == TrackInfo.Type.TYPE_VIDEO } ?: emptyList())
                    qualityDefinitions.addAll(tracks.mapNotNull { it.vodDefinition }.filter { it.isQualityDefinition() })
                    event("prepared", JSONObject().put("duration", player.duration).put("tracks", JSONArray().apply { tracks.forEach { put(trackJson(it)) } }))
                    // The saved position is clamped to the preview or duration. It is then zeroed
                    // so later prepares do not seek again by accident.
                    if (initialPosition > 0) player.seekTo(limitPosition(initialPosition), IPlayer.SeekMode.Accurate)
                    initialPosition = 0L
                    // Switches to the track whose definition matches the current choice, if any.
                    // onChangedSuccess then reports the result.
                    tracks.firstOrNull { it.vodDefinition == currentDefinition }?.let { player.selectTrack(it.index, true) }
                    if (resumeAfterPrepare) player.start()
                }
            }
            // The state callback is re-posted to the main thread before touching views.
            player.setOnStateChangedListener { state -> main.post {
                if (closed) return@post
                // Only IPlayer.started counts as playing. The play button text, togglePlayback and
                // the pause lifecycle all read this flag.
                playing = state == IPlayer.started
                pauseMark.visibility = if (options.optBoolean("showPauseMark", false) && state == IPlayer.paused) View.VISIBLE else View.GONE
                playButton.text = if (playing) "Ⅱ 暂停" else "▶ 播放"
                event("state", JSONObject().put("state", state))
            } }
            // Completion and error call event directly. emit then posts delivery to the main
            // thread.
            player.setOnCompletionListener { event("ended") }
            player.setOnErrorListener { error(it.msg ?: "Playback failed") }
            player.setOnInfoListener { info ->
                if (info.code == InfoCode.CurrentPosition) main.post {
                    if (!closed) {
                        val position = info.extraValue
                        val duration = player.duration
                        // For example, with previewMs 60000, the first report at 60200 pauses,
                        // seeks back to 60000 and emits "previewEnd" once. previewEnded stops
                        // repeats until play restarts from 0.
                        if (previewMs > 0 && position >= previewMs && !previewEnded) {
                            previewEnded = true
                            player.pause()
                            player.seekTo(previewMs, IPlayer.SeekMode.Accurate)
                            event("previewEnd")
                        }
                        // Per-mille progress, for example 30000 of 120000 gives 250. It is skipped
                        // during a seek so the thumb under the finger is not moved.
                        if (!seeking && duration > 0) seek.progress = (position * 1000 / duration).toInt()
                        time.text = "${format(position)} / ${format(duration)}"
                        event("progress", JSONObject().put("position", position).put("duration", duration))
                    }
                }
            }
            player.setOnTrackChangedListener(object : IPlayer.OnTrackChangedListener {
                override fun onChangedSuccess(track: TrackInfo) {
                    main.post {
                        if (closed) return@post
                        // Keeps the previous definition when the new track has none or carries a
                        // non-quality label.
                        currentDefinition = track.vodDefinition?.takeIf { it.isQualityDefinition() } ?: currentDefinition
                        qualityButton.text = definitionLabel(currentDefinition)
                        event("qualityChanged", trackJson(track))
                    }
                }
                override fun onChangedFail(track: TrackInfo, info: ErrorInfo) {
                    error(info.msg ?: "Quality switch failed")
                }
            })
            player.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
                override fun onLoadingBegin() {
                    // The spinner is updated on the main thread, while the "loading" event goes
                    // through event and emit.
                    main.post { if (!closed) spinner.visibility = View.VISIBLE }
                    event("loading", JSONObject().put("loading", true))
                }
                override fun onLoadingProgress(percent: Int, kbps: Float) {}
                override fun onLoadingEnd() {
                    main.post { if (!closed) spinner.visibility = View.GONE }
                    event("loading", JSONObject().put("loading", false))
                }
            })
            player.setTraceId("DisableAnalytics")
            player.isLoop = options.optBoolean("loop", false)
            // Speed is clamped to 0.5..4. For example, 8 becomes 4.0 and 0.1 becomes 0.5.
            player.speed = options.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 4f)
            // Cache size is clamped to 0..2048 MB, and 0 turns caching off. The cache directory is
            // created under the app's cache dir.
            val cacheMb = options.optInt("cacheMB", 256).coerceIn(0, 2048)
            player.setCacheConfig(CacheConfig().apply {
                mEnable = cacheMb > 0
                mDir = File(activity.cacheDir, "tsw-aliplayer").apply { mkdirs() }.absolutePath
                mMaxSizeMB = cacheMb
                mMaxDurationS = 7200
            })
            // Picks the first source and calls prepare. Playback then starts from the prepared
            // listener when autoPlay is true.
            setPreferredSource(currentDefinition)
            // Fullscreen runs after the embedded view is attached, so the content can be moved
            // into the Dialog.
            if (options.optBoolean("fullscreen", false)) fullscreen(true)
        }

        // Adds an equal-weight button, so every control in the row shares its width evenly.
        private fun addControl(row: LinearLayout, label: String, primary: Boolean = false, click: () -> Unit): Button {
            val button = Button(activity).apply { text = label; styleButton(this, primary); setOnClickListener { click() } }
            row.addView(button, LinearLayout.LayoutParams(0, dp(44), 1f).apply { leftMargin = dp(4); rightMargin = dp(4); topMargin = dp(4) })
            return button
        }

        // Same logic as the play button, used by double tap. It does nothing before prepare or
        // after close.
        private fun togglePlayback() {
            if (closed || !prepared) return
            if (playing) player.pause() else {
                if (previewEnded) {
                    previewEnded = false
                    player.seekTo(0, IPlayer.SeekMode.Accurate)
                }
                player.start()
            }
        }

        // Source order: a local file labelled with the definition and present on disk, then vid
        // options as they are, then a remote "qualities" entry with that label, then the options
        // themselves.
        private fun setPreferredSource(definition: String) {
            currentDefinition = definition
            qualityButton.text = definitionLabel(currentDefinition)
            val local = options.optJSONArray("localQualities") ?: JSONArray()
            (0 until local.length()).map { local.getJSONObject(it) }.firstOrNull { it.optString("label") == definition && File(Uri.parse(it.optString("url")).path ?: "").isFile }?.let {
                setSource(JSONObject().put("type", "url").put("url", it.getString("url")))
                Toast.makeText(activity, "已切换本地缓存", Toast.LENGTH_SHORT).show()
                // Non-local return from the inline let, so the remote lookup below is skipped.
                return
            }
            if (options.optString("type", "url") == "vid") {
                // A vid source ignores the definition here. The prepared listener then selects the
                // matching track.
                setSource(options)
                return
            }
            val qualities = options.optJSONArray("qualities") ?: JSONArray()
            val remote = (0 until qualities.length()).map { qualities.getJSONObject(it) }.firstOrNull { it.optString("label") == definition }
            setSource(remote?.let { JSONObject().put("type", "url").put("url", it.getString("url")) } ?: options)
        }

        private fun setSource(source: JSONObject) {
            // Validation runs before the player is touched, so a bad source throws without
            // stopping or replacing the current one.
            validateSource(source)
            // prepared stays false until the next prepared callback, which blocks seek, quality
            // and menu actions meanwhile.
            prepared = false
            if (source.optString("type", "url") == "vid") {
                player.setDataSource(VidAuth().apply {
                    vid = source.getString("vid")
                    playAuth = source.getString("playAuth")
                    // The region defaults to "cn-shanghai" when the source gives none.
                    setRegion(source.optString("region", "cn-shanghai"))
                })
            } else {
                player.setDataSource(UrlSource().apply { setUri(source.getString("url")) })
            }
            player.prepare()
        }

        // Tracks whether the bottom panel and top bar are shown. It is flipped by the root click
        // listener.
        private var controlsVisible = true

        // Only one menu exists at a time. Opening a new one removes the previous overlay first.
        private fun showChoices(title: String, labels: Array<String>, selected: Int = -1, select: (Int) -> Unit) {
            menuPanel?.let { content.removeView(it) }
            val overlay = FrameLayout(activity)
            menuPanel = overlay
            // Clears menuPanel only while it still points at this overlay, so closing an old menu
            // cannot forget a newer one.
            fun close() {
                content.removeView(overlay)
                if (menuPanel === overlay) menuPanel = null
            }
            // Tapping outside the panel closes the menu. The panel is clickable, so taps inside it
            // do not reach the overlay.
            overlay.setOnClickListener { close() }
            val panel = LinearLayout(activity).apply {
                isClickable = true
                orientation = LinearLayout.VERTICAL
                background = rounded(0xF0171D2A.toInt(), 16)
                setPadding(dp(10), dp(12), dp(10), dp(12))
                addView(TextView(activity).apply {
                    text = title
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)))
                val items = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    labels.forEachIndexed { index, label ->
                        addView(Button(activity).apply {
                            text = label
                            styleButton(this, index == selected)
                            // Catalogue menus get taller buttons with up to three lines of text.
                            // Other menus use fixed 42dp rows.
                            if (title == "目录") {
                                minHeight = dp(76)
                                minimumHeight = dp(76)
                                maxLines = 3
                                ellipsize = TextUtils.TruncateAt.END
                                setPadding(dp(8), dp(8), dp(8), dp(8))
                            }
                            // The menu closes before select runs, so select may safely open
                            // another menu.
                            setOnClickListener { close(); select(index) }
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (title == "目录") ViewGroup.LayoutParams.WRAP_CONTENT else dp(42)).apply { topMargin = dp(8) })
                    }
                }
                addView(ScrollView(activity).apply { addView(items) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(Button(activity).apply { text = "关闭"; styleButton(this, false); setOnClickListener { close() } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply { topMargin = dp(12) })
            }
            // The panel is 180dp wide, pinned to the right and full height minus margins. The item
            // list scrolls inside it.
            overlay.addView(panel, FrameLayout.LayoutParams(dp(180), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT).apply { topMargin = dp(8); bottomMargin = dp(8); rightMargin = dp(8) })
            content.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        private fun catalogueMenu() {
            if (!options.optBoolean("showCatalogue", false)) return
            val chapters = options.optJSONArray("chapters") ?: return
            // Each chapter is labelled with its title, and a suffix is added when learnStatus is
            // not 1.
            val labels = (0 until chapters.length()).map { chapters.getJSONObject(it).let { item -> item.optString("title", "课程视频") + if (item.optInt("learnStatus") == 1) "" else " · 未开通" } }.toTypedArray()
            // The current chapter is highlighted by matching options.chapterId. With no match,
            // nothing is highlighted.
            val selected = (0 until chapters.length()).firstOrNull { chapters.getJSONObject(it).optString("id") == options.optString("chapterId") } ?: -1
            showChoices("目录", labels, selected) { index ->
                val chapter = chapters.getJSONObject(index)
                // Picking the current chapter does nothing. A locked chapter only shows a toast.
                // An unlocked one emits "chapterSelected", and the caller must send switchChapter
                // to actually change it.
                if (chapter.optString("id") != options.optString("chapterId")) {
                    if (chapter.optInt("learnStatus") != 1) Toast.makeText(activity, "请返回视频页试看或开通课程", Toast.LENGTH_SHORT).show()
                    else event("chapterSelected", JSONObject().put("chapterId", chapter.optString("id")))
                }
            }
        }

        private fun qualityMenu() {
            // The menu opens only after prepare, and only when the quality button is enabled.
            if (!prepared || !options.optBoolean("showQuality", true)) return
            val local = options.optJSONArray("localQualities") ?: JSONArray()
            val qualities = options.optJSONArray("qualities") ?: JSONArray()
            // Adds labels from local and remote quality lists, availableDefinitions and the
            // current definition. The set drops duplicates and keeps first-seen order.
            listOf(local, qualities).forEach { items -> for (index in 0 until items.length()) qualityDefinitions.add(items.getJSONObject(index).optString("label")) }
            (options.optJSONArray("availableDefinitions") ?: JSONArray()).let { array -> for (index in 0 until array.length()) qualityDefinitions.add(array.optString(index)) }
            qualityDefinitions.add(currentDefinition)
            // Generic labels such as "auto" or blanks are filtered out, so they never appear as
            // choices.
            val values = qualityDefinitions.filter { it.isQualityDefinition() }
            fun isCached(value: String): Boolean = (0 until local.length()).any { local.getJSONObject(it).optString("label") == value }
            val labels = values.map { definitionLabel(it) + if (isCached(it)) " · 已缓存" else "" }.toTypedArray()
            showChoices("清晰度", labels, values.indexOf(currentDefinition)) { selectedIndex ->
                val selectedDefinition = values[selectedIndex]
                if (selectedDefinition == currentDefinition) return@showChoices
                // Saves the position and play state, then stops and prepares the new source. The
                // prepared listener seeks back and resumes only if playback was running.
                initialPosition = player.currentPosition
                resumeAfterPrepare = playing
                player.stop()
                setPreferredSource(selectedDefinition)
                // This event carries only the definition. A later track switch may emit a second
                // "qualityChanged" with track data.
                event("qualityChanged", JSONObject().put("definition", selectedDefinition))
            }
        }

        // Rounded fill with a thin translucent outline, used for buttons, the pause badge, hints
        // and menus.
        private fun rounded(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            setStroke(dp(1), 0x18FFFFFF)
        }

        private fun styleButton(button: Button, primary: Boolean) {
            button.apply {
                isAllCaps = false
                textSize = 13f
                minWidth = 0
                minimumWidth = 0
                minHeight = 0
                minimumHeight = 0
                setPadding(dp(8), 0, dp(8), 0)
                setIncludeFontPadding(false)
                gravity = Gravity.CENTER
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(Color.WHITE)
                stateListAnimator = null
                // Primary buttons are filled with the accent color and others with translucent
                // white. Both get a ripple.
                background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), rounded(if (primary) accent else 0x33FFFFFF, 12), null)
            }
        }

        // Case-insensitive, so "Auto" or "VIDEO" are also rejected.
        private fun String.isQualityDefinition(): Boolean = isNotBlank() && lowercase(Locale.ROOT) !in listOf("video", "audio", "subtitle", "unknown", "auto")

        // Known codes map to display labels, and "" maps to a generic heading. Unknown codes are
        // shown unchanged.
        private fun definitionLabel(value: String): String = when (value) { "FD" -> "流畅"; "LD" -> "标清"; "OD" -> "原画"; "SD" -> "高清"; "HD" -> "超清"; "FHD" -> "全高清"; "" -> "清晰度"; else -> value }

        // Clamps to the preview length when one is set, otherwise to the known duration.
        private fun limitPosition(position: Long): Long {
            val duration = player.duration
            // With a preview, the limit is the smaller of preview and duration. Without one, it is
            // the duration, or no limit while the duration is unknown. For example, previewMs
            // 60000 and duration 300000 give a limit of 60000.
            val limit = if (previewMs > 0) if (duration > 0) minOf(previewMs, duration) else previewMs else if (duration > 0) duration else Long.MAX_VALUE
            return position.coerceIn(0, limit)
        }

        // A string value becomes a config shown only when non-blank, and an object is used as is.
        // Anything else gives an empty config, which loads nothing because its url is empty.
        private fun watermarkConfig(): JSONObject = when (val value = options.opt("watermark")) {
            is String -> JSONObject().put("show", value.isNotBlank()).put("url", value)
            is JSONObject -> value
            else -> JSONObject()
        }

        private fun updateWatermarkLayout() {
            val config = watermarkConfig()
            // Separate "fullscreen" and "small" blocks allow different sizes per mode. fullscreen
            // calls this again on every change.
            val item = config.optJSONObject(if (full) "fullscreen" else "small") ?: JSONObject()
            // The width is used for both sides of a square. It defaults to 54dp and is clamped to
            // 1..300.
            val width = item.optInt("width", 54).coerceIn(1, 300)
            watermarkView.layoutParams = FrameLayout.LayoutParams(dp(width), dp(width), Gravity.TOP or Gravity.RIGHT).apply {
                topMargin = dp(item.optInt("top", 12))
                rightMargin = dp(item.optInt("right", 12))
            }
        }

        private fun loadWatermark() {
            val config = watermarkConfig()
            val url = config.optString("url")
            // Hidden until a download succeeds, so a failed or skipped load shows no watermark.
            watermarkView.visibility = View.GONE
            updateWatermarkLayout()
            // Only http and https URLs are fetched. A file or other URL leaves the watermark
            // hidden.
            if (!config.optBoolean("show", true) || (!url.startsWith("https://") && !url.startsWith("http://"))) return
            // Downloads on a background thread with 10-second timeouts. Any failure is ignored and
            // leaves the watermark hidden.
            Thread {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                        // The bitmap is applied on the main thread, and only if the session is
                        // still open and decoding produced an image.
                        main.post {
                            if (!closed && bitmap != null) {
                                watermarkView.setImageBitmap(bitmap)
                                watermarkView.visibility = View.VISIBLE
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                } catch (_: Exception) {
                }
            }.start()
        }

        // Converts dp to pixels by screen density, truncating. For example, 12dp at density 2.75
        // gives 33.
        private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

        private fun restoreWindow() {
            // Restores brightness, orientation, system UI and the FULLSCREEN flag on the activity
            // window. Both close and fullscreen exit call it.
            activity.window.attributes = activity.window.attributes.also { it.screenBrightness = originalBrightness }
            activity.requestedOrientation = originalOrientation
            activity.window.decorView.systemUiVisibility = originalSystemUi
            // Only the FULLSCREEN bit is restored through the mask. It is set again if it was set
            // originally, and cleared otherwise.
            @Suppress("DEPRECATION") activity.window.setFlags((originalWindowFlags and WindowManager.LayoutParams.FLAG_FULLSCREEN), WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        private fun fullscreen(value: Boolean) {
            // Does nothing when closed or already in the requested mode, which also stops the
            // dismiss listener from re-entering.
            if (closed || full == value) return
            full = value
            fullButton.text = if (value) "退出全屏" else "全屏"
            updateWatermarkLayout()
            if (value) {
                if (host != null) {
                    (content.parent as? ViewGroup)?.removeView(content)
                    dialog.setContentView(content)
                    dialog.show()
                }
                // Fullscreen requests sensor landscape, and restoreWindow puts back the original
                // orientation on exit.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                dialog.window?.apply {
                    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Android P and later also draw into the display cutout area.
                        attributes = attributes.also { item -> item.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
                    }
                }
            } else {
                restoreWindow()
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                if (host != null) {
                    (content.parent as? ViewGroup)?.removeView(content)
                    dialog.dismiss()
                    host.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            }
            // Lets the player adjust to the new surface size after the mode change.
            player.surfaceChanged()
            event("fullscreen", JSONObject().put("fullscreen", value))
        }

        fun command(c: JSONObject) {
            if (closed) return
            // A missing "action" throws, and the bridge reports it as an error. Unknown actions
            // emit "Unknown action".
            when (c.getString("action")) {
                "source" -> { player.stop(); setSource(c.getJSONObject("source")) }
                "refreshAuth" -> {
                    val playAuth = c.getString("playAuth")
                    val vid = options.optString("vid")
                    // Needs a vid already present in options. The new playAuth alone is not
                    // enough.
                    if (playAuth.isBlank() || vid.isBlank()) throw IllegalArgumentException("vid and playAuth required")
                    // The position comes from the command, else the current position when
                    // prepared, else the pending one. Negative values become 0.
                    initialPosition = c.optLong("position", if (prepared) player.currentPosition else initialPosition).coerceAtLeast(0)
                    resumeAfterPrepare = c.optBoolean("autoPlay", playing)
                    // Options become a vid source with the fresh auth, so later re-prepares reuse
                    // it.
                    options.put("type", "vid")
                    options.put("playAuth", playAuth)
                    val definition = c.optString("definition", currentDefinition)
                    if (definition.isQualityDefinition()) currentDefinition = definition
                    player.stop()
                    setPreferredSource(currentDefinition)
                }
                "switchChapter" -> {
                    if (!options.optBoolean("showCatalogue", false)) throw IllegalArgumentException("Catalogue is not enabled")
                    val source = c.getJSONObject("source")
                    validateSource(source)
                    val chapters = options.optJSONArray("chapters") ?: JSONArray()
                    // The source's chapterId must name a chapter with learnStatus 1. Otherwise the
                    // switch is rejected before anything stops.
                    if ((0 until chapters.length()).none { value -> chapters.getJSONObject(value).let { it.optString("id") == source.optString("chapterId") && it.optInt("learnStatus") == 1 } }) {
                        throw IllegalArgumentException("Chapter is not available")
                    }
                    prepared = false
                    player.stop()
                    // Drops the old chapter's source kind and quality lists, then copies every source
                    // key into options, overwriting old ones. Later quality switches and refreshAuth
                    // therefore use the new chapter's data.
                    listOf("type", "localQualities", "qualities").forEach { options.remove(it) }
                    source.keys().forEach { options.put(it, source.get(it)) }
                    initialPosition = source.optLong("position", 0L).coerceAtLeast(0L)
                    resumeAfterPrepare = source.optBoolean("autoPlay", true)
                    previewEnded = false
                    // The definition is taken as given here, without the quality-label check used
                    // elsewhere.
                    currentDefinition = source.optString("definition", "FD")
                    tracks.clear()
                    // Drops old tracks and definitions so the menu reflects only the new chapter.
                    qualityDefinitions.clear()
                    chapterTitle?.text = source.optString("title", "视频播放")
                    time.text = "加载中..."
                    seek.progress = 0
                    setPreferredSource(currentDefinition)
                }
                "catalogueBusy" -> catalogueButton?.isEnabled = !c.optBoolean("value")
                "play" -> if (!previewEnded) player.start()
                "pause" -> player.pause()
                "stop" -> player.stop()
                "seek" -> if (prepared) player.seekTo(limitPosition(c.getLong("position")), IPlayer.SeekMode.Accurate)
                "speed" -> {
                    player.speed = c.getDouble("value").toFloat().coerceIn(0.5f, 4f)
                    speedButton.text = "${player.speed}×"
                }
                "loop" -> player.isLoop = c.getBoolean("value")
                "mute" -> player.setMute(c.getBoolean("value"))
                "quality" -> if (prepared) player.selectTrack(c.getInt("index"), true)
                "fullscreen" -> fullscreen(c.getBoolean("value"))
                "notice" -> Toast.makeText(activity, c.optString("message"), Toast.LENGTH_SHORT).show()
                "destroy", "close" -> close()
                else -> error("Unknown action")
            }
        }

        fun close() {
            if (closed) return
            // Reads the position before closed is set and before the player is released.
            val position = if (prepared) player.currentPosition else 0L
            closed = true
            activity.application.unregisterActivityLifecycleCallbacks(lifecycle)
            player.stop()
            player.setDisplay(null)
            player.release()
            // The dismiss listener runs close again and returns at once because closed is already
            // true.
            dialog.dismiss()
            restoreWindow()
            host?.keepScreenOn = false
            (content.parent as? ViewGroup)?.removeView(content)
            // Uses emit instead of event, because event drops everything once closed is true.
            emit(cb, "closed", JSONObject().put("position", position))
            // Clears the bridge's session only if it is still this one, so closing a replaced
            // session does not drop its successor.
            if (session === this) session = null
        }

        // Minutes are not wrapped at 60. For example, 3725000 ms formats as "62:05".
        private fun format(ms: Long): String = "%02d:%02d".format(ms / 60000, (ms / 1000) % 60)
    }
}
