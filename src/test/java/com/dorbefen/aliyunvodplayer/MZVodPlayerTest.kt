/*
 * Checks MZVodPlayer, a weex component placed under a root WXVContainer, by calling its jobs
 * through ask. setUp starts the licence server and creates the host view, so the RelativeLayout
 * holding the SurfaceView exists before any job runs. Most tests then call ready, which runs init
 * with docPath plus any extra options and registers the Answers listener; the registration answer
 * is the first entry. A source must be set and prepare called before start, seeking, track
 * selection or snapshot. No test waits, so every event asserted here has arrived by the time its
 * call returns. The licence test instead uses isServerAuth and expects the player view to stay
 * refused.
 */
package com.dorbefen.aliyunvodplayer

import android.app.Activity
import android.graphics.Bitmap
import android.view.SurfaceView
import android.widget.RelativeLayout
import com.alibaba.fastjson.JSONObject
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXVContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MZVodPlayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val page = WXSDKInstance(activity)
    private val docPath = activity.filesDir.path + "/doc"
    /**
     * The player gets a parent container and its own BasicComponentData; createView in setUp
     * builds its hostView.
     */
    private val player = MZVodPlayer(page, WXVContainer(page, null, BasicComponentData("root", null)), BasicComponentData("player", null))
    private val events = Answers()
    /**
     * Declared as a getter, so each use looks the layout up again in the current hostView.
     */
    private val container get() = player.hostView.findViewById<RelativeLayout>(R.id.container)

    @Before
    fun setUp() {
        // Runs before createView and every init, so MZVodPlayerUtils finds the server address in
        // the system property.
        licenceServer()
        player.createView()
    }

    /**
     * Extra options come after docPath, so a test can add cacheConfig or config.
     */
    private fun ready(vararg options: Pair<String, Any?>) {
        assertEquals(true, ask(player::init, "docPath" to docPath, *options)!!["status"])
        player.setVodPlayerListener(JSONObject(), events)
    }

    private fun sts() = arrayOf("vid" to "vid-a", "accessId" to "id", "accessSecret" to "secret", "token" to "token", "region" to "cn-shanghai")

    @Test
    fun urlSourcePlaysInAViewPlacedByRect() {
        ready()
        // values[0] is the listener registration answer.
        assertEquals(true, events.values[0]["status"])
        ask(player::setUrlSource, "url" to "https://example.com/a.mp4")
        ask(player::prepare)
        // prepare alone produces this exact sequence; without autoplay no started state follows.
        assertEquals(listOf("onStateChanged", "onLoadingStart", "onLoadingEnd", "onStateChanged", "onTrackReady", "onVideoSizeChanged", "onPrepareDone"), events.types())
        // A URL source exposes one track, while the vid sources below expose four.
        assertEquals(1, events.last("onTrackReady").getJSONArray("infoList").size)

        // start without a rect answers 110.
        assertEquals(110, ask(player::start)!!["code"])
        // The rect becomes the SurfaceView's margins and size: left 10, top 20, 300 wide, 200
        // high.
        ask(player::start, "rect" to JSONObject(mapOf("x" to 10, "y" to 20, "w" to 300, "h" to 200)))
        val view = container.getChildAt(0) as SurfaceView
        val params = view.layoutParams as RelativeLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertEquals(IPlayer.started, events.last("onStateChanged")["state"])
        assertTrue("onFirstRenderedStart" in events.types())

        // After seeking to 1500 with mode 1, the position update reports 1500L and onSeekEnd is
        // the last event.
        ask(player::seekToTime, "position" to 1500, "mode" to 1)
        assertEquals(1500L, events.last("onCurrentPositionUpdate")["position"])
        assertEquals("onSeekEnd", events.types().last())
        ask(player::pause)
        assertEquals(IPlayer.paused, events.last("onStateChanged")["state"])
        ask(player::start, "rect" to JSONObject(mapOf("x" to 0, "y" to 0, "w" to 300, "h" to 200)))
        // Starting again with a new rect leaves one child, so views do not pile up.
        assertEquals(1, container.childCount)
        ask(player::stop)
        assertEquals(IPlayer.stopped, events.last("onStateChanged")["state"])
        // stop reports the stopped state and removes the view from the container.
        assertEquals(0, container.childCount)
        // The duration is still 60000 after stop.
        assertEquals(60000L, ask(player::getDuration)!!["duration"])
    }

    @Test
    fun vidSourceTracksAreListedAndSelected() {
        ready()
        ask(player::setStsSource, *sts(), "configGen" to JSONObject(mapOf("previewTime" to 30, "encryptType" to 1)))
        ask(player::prepare)
        val tracks = events.last("onTrackReady").getJSONArray("infoList")
        // Vid sources list FD, LD, SD, HD in that order, so index 2 below is SD.
        assertEquals(listOf("FD", "LD", "SD", "HD"), tracks.map { (it as JSONObject).getString("trackDefinitation") })
        // getMediaInfo nests the same four tracks under info.tracks.
        assertEquals(4, ask(player::getMediaInfo)!!.getJSONObject("info").getJSONArray("tracks").size)

        ask(player::selectTrack, "index" to 2)
        assertEquals("SD", events.last("onTrackChanged").getJSONObject("info")["trackDefinitation"])
        // With type 0, the current track is the SD one just selected.
        assertEquals("SD", ask(player::getCurrentTrack, "type" to 0)!!.getJSONObject("info")["trackDefinitation"])
        // The SD track reports 1280 by 720.
        assertEquals(720, ask(player::getHeight)!!["height"])
        assertEquals(1280, ask(player::getWidth)!!["width"])
    }

    @Test
    fun sourcesAndSettersAskForTheirKeys() {
        ready()
        val sts = sts()
        // Given only vid, each source setter lacks a required key and answers 110.
        for (job in listOf(player::setUrlSource, player::setStsSource, player::setMapSource, player::setAuthSource)) {
            assertEquals(110, ask(job, "vid" to "vid-a")!!["code"])
        }
        // The map source needs authInfo, playDomain and mtsHlsUriToken as well as the STS keys.
        assertEquals(110, ask(player::setMapSource, *sts)!!["code"])
        assertEquals(true, ask(player::setMapSource, *sts, "authInfo" to "a", "playDomain" to "d", "mtsHlsUriToken" to "t")!!["status"])
        assertEquals(true, ask(player::setAuthSource, "vid" to "vid-a", "playAuth" to "auth", "region" to "cn-shanghai")!!["status"])
        // prepare after the auth source lists four tracks, as the STS source does.
        ask(player::prepare)
        assertEquals(4, events.last("onTrackReady").getJSONArray("infoList").size)

        // Each setter is paired with its one required key; the string "1" is accepted for all of
        // them, including the flag and the numeric ones.
        val setters = mapOf(player::setPreferPlayerName to "name", player::setDefaultBandWidth to "bandWidth",
            player::setMaxAccurateSeekDelta to "delta", player::setTraceId to "traceId", player::setEnableHardwareDecoder to "enable")
        for ((job, key) in setters) {
            assertEquals(110, ask(job)!!["code"])
            assertEquals(true, ask(job, key to "1")!!["status"])
        }
        // setStreamDelayTime needs time as well as index.
        assertEquals(110, ask(player::setStreamDelayTime, "index" to 0)!!["code"])
        assertEquals(true, ask(player::setStreamDelayTime, "index" to 0, "time" to 100)!!["status"])
        // Both answers must match what AliPlayerFactory reports directly.
        assertEquals(AliPlayerFactory.getDeviceUUID(), ask(player::getDeviceUUID)!!["UUID"])
        assertEquals(AliPlayerFactory.getSdkVersion(), ask(player::getSDKVersion)!!["version"])
    }

    @Test
    fun settingsRoundTripThroughTheirCodes() {
        ready()
        // Each setter takes the same key its getter answers with, so true goes in and comes back
        // under one name.
        for ((setter, getter, key) in listOf(
            Triple(player::setAutoPlay, player::getAutoPlay, "isAutoPlay"), Triple(player::setLoop, player::getLoop, "isLoop"),
            Triple(player::setMute, player::getMute, "isMute"))) {
            ask(setter, key to true)
            assertEquals(true, ask(getter)!![key])
        }
        assertEquals(110, ask(player::setLoop)!!["code"])
        assertEquals(110, ask(player::setRate)!!["code"])
        // A Double rate of 1.5 comes back as the Float 1.5f; volume is converted the same way.
        ask(player::setRate, "rate" to 1.5)
        assertEquals(1.5f, ask(player::getRate)!!["rate"])
        ask(player::setVolume, "volume" to 0.25)
        assertEquals(0.25f, ask(player::getVolume)!!["volume"])
        ask(player::setMirrorMode, "mode" to 2)
        assertEquals(2, ask(player::getMirrorMode)!!["mode"])
        ask(player::setRotationMode, "mode" to 3)
        assertEquals(3, ask(player::getRotationMode)!!["mode"])
        ask(player::setScalingMode, "mode" to 1)
        assertEquals(1, ask(player::getScalingMode)!!["mode"])
        // Before any source is set, rotation is 0.
        assertEquals(0, ask(player::getRotation)!!["rotation"])

        ask(player::setUrlSource, "url" to "https://example.com/a.mp4")
        ask(player::prepare)
        // Autoplay was set above, so prepare alone starts playback: onAutoPlayStart fires and the
        // state ends as started.
        assertTrue("onAutoPlayStart" in events.types())
        assertEquals(IPlayer.started, events.last("onStateChanged")["state"])
    }

    @Test
    fun snapshotIsWrittenUnderDocPath() {
        ready()
        ask(player::setUrlSource, "url" to "https://example.com/a.mp4")
        ask(player::prepare)
        ask(player::snapshot)
        val path = events.last("onCaptureScreen").getString("path")
        // The path is page-relative: a _doc/ prefix, aliyunVodPlayer/snapshot, then a 36-character
        // UUID name ending in .png.
        assertTrue(path, path.matches(Regex("_doc/aliyunVodPlayer/snapshot/[-0-9a-f]{36}\\.png")))
        // Removing _doc/ and resolving the rest under docPath finds a non-empty file, so _doc
        // refers to docPath.
        assertTrue(File(docPath, path.removePrefix("_doc/")).length() > 0)
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // jsImage returns a .jpg name under _doc/ but an empty string for a .gif name.
        assertEquals("_doc/a.jpg", MZVodPlayerDataModel.getInstance().jsImage(image, "a.jpg"))
        assertEquals("", MZVodPlayerDataModel.getInstance().jsImage(image, "a.gif"))
    }

    @Test
    fun cachePathsAndExternalSubtitles() {
        // cacheConfig turns caching on under docPath/cache with 100 MB; config passes a user agent
        // and headers as "Name: value" strings.
        ready("cacheConfig" to JSONObject(mapOf("enable" to true, "path" to "$docPath/cache", "maxSizeMB" to 100)),
            "config" to JSONObject(mapOf("userAgent" to "ua", "httpHeaders" to listOf("A: 1"))))
        assertTrue(ask(player::getCacheFilePath, "url" to "https://example.com/a.mp4")!!.getString("path").startsWith("$docPath/cache/"))
        // Without previewTime the vid cache path is refused with 110.
        assertEquals(110, ask(player::getCacheFilePathWithVid, "vid" to "vid-a", "format" to "mp4", "definition" to "SD")!!["code"])
        // The name is vid_definition_previewTime.format, so vid-a, SD, 30 and mp4 give
        // vid-a_SD_30.mp4.
        assertEquals("$docPath/cache/vid-a_SD_30.mp4",
            ask(player::getCacheFilePathWithVid, "vid" to "vid-a", "format" to "mp4", "definition" to "SD", "previewTime" to 30)!!["path"])

        ask(player::setUrlSource, "url" to "https://example.com/a.mp4")
        ask(player::prepare)
        ask(player::addExtSubtitle, "url" to "https://example.com/a.vtt")
        // The first external subtitle gets track index 1.
        assertEquals(1, events.last("onSubtitleExtAdded")["trackIndex"])
        ask(player::selectExtSubtitle, "index" to 1, "enable" to true)
        // With type 3, the current track is the selected external subtitle.
        assertEquals(1, ask(player::getCurrentTrack, "type" to 3)!!.getJSONObject("info")["trackIndex"])
        // Selecting index 9, which was never added, still answers status true.
        assertEquals(true, ask(player::selectExtSubtitle, "index" to 9)!!["status"])
    }

    @Test
    fun playerViewStaysLockedBehindTheRefusedLicence() {
        // With isServerAuth, init needs both docPath and accessId; each missing one gives 110, and
        // with both present init answers true even though the server refuses.
        assertEquals(110, ask(player::init, "isServerAuth" to true, "docPath" to docPath)!!["code"])
        assertEquals(110, ask(player::init, "isServerAuth" to true, "accessId" to "acc-1")!!["code"])
        assertEquals(true, ask(player::init, "isServerAuth" to true, "accessId" to "acc-1", "docPath" to docPath)!!["status"])
        ask(player::start, "rect" to JSONObject(mapOf("x" to 0, "y" to 0, "w" to 100, "h" to 100)))
        // No source is set, and start's answer is not checked; only updatePlayerView is.
        val answer = ask(player::updatePlayerView, "isFront" to true)!!
        assertEquals(110, answer["code"])
        // The refusal arrives as code 110 with exactly this msg.
        assertEquals("您未注册sdktoken平台应用, 请先开通", answer["msg"])
    }

    @Test
    fun removedListenerHearsNothingMore() {
        ready()
        ask(player::removeVodPlayerListener)
        val heard = events.values.size
        ask(player::setUrlSource, "url" to "https://example.com/a.mp4")
        ask(player::prepare)
        // Prepare produces several events while a listener is registered; after removal it adds
        // none.
        assertEquals(heard, events.values.size)
        assertEquals(true, ask(player::destroy)!!["status"])
        // Called after destroy; the test fails if this throws.
        player.onActivityDestroy()
    }
}
