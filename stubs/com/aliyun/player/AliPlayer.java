/*
 * Stand-in for the player SDK's AliPlayer (the SDK is not served). It renders nothing; it keeps the
 * player state, the source and the settings, and answers through the same listeners in the order a
 * player does: prepare gives state 2, track-ready and prepared; start, pause and stop move the state.
 */
package com.aliyun.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class AliPlayer implements IPlayer {
    public enum Status { Valid, Invalid, Pending }

    public interface OnVerifyTimeExpireCallback {
        Status onVerifySts(StsInfo info);
        Status onVerifyAuth(VidAuth info);
    }

    /** Length the stand-in gives every prepared media, in ms. */
    public static final long STAND_IN_DURATION = 60_000;

    private final Context context;
    private SourceBase source;
    private MediaInfo mediaInfo;
    private final Map<TrackInfo.Type, TrackInfo> current = new EnumMap<>(TrackInfo.Type.class);
    private int state = idle;
    private long position;
    private float speed = 1f, volume = 1f;
    private boolean mute, loop, autoPlay, hardwareDecoder = true, rendered;
    private ScaleMode scaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private MirrorMode mirrorMode = MirrorMode.MIRROR_MODE_NONE;
    private RotateMode rotateMode = RotateMode.ROTATE_0;
    private PlayerConfig config = new PlayerConfig();
    private CacheConfig cacheConfig = new CacheConfig();
    private String traceId, preferPlayerName;
    private Object surface;

    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnLoadingStatusListener onLoading;
    private OnRenderingStartListener onRenderingStart;
    private OnStateChangedListener onStateChanged;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnTrackChangedListener onTrackChanged;
    private OnSeekCompleteListener onSeekComplete;
    private OnSeiDataListener onSeiData;
    private OnSnapShotListener onSnapShot;
    private OnSubtitleDisplayListener onSubtitle;
    private OnTrackReadyListener onTrackReady;
    private OnVideoRenderedListener onVideoRendered;
    private OnVideoSizeChangedListener onVideoSizeChanged;

    AliPlayer(Context context) { this.context = context; }

    public void setDataSource(SourceBase source) {
        this.source = source;
        mediaInfo = null;
        current.clear();
        changeState(initalized);
    }

    /**
     * Unlike the SDK, which prepares asynchronously and calls its listeners back later, this stub
     * fires loading begin and end, the state change, track-ready, video-size and prepared, plus
     * auto-play start, before prepare returns.
     */
    public void prepare() {
        if (source == null) {
            ErrorInfo error = new ErrorInfo();
            error.setCode(ErrorCode.ERROR_UNKNOWN);
            error.setMsg("no data source");
            changeState(IPlayer.error);
            if (onError != null) onError.onError(error);
            return;
        }
        if (onLoading != null) onLoading.onLoadingBegin();
        mediaInfo = new MediaInfo();
        mediaInfo.mDuration = (int) STAND_IN_DURATION;
        if (source instanceof UrlSource) {
            mediaInfo.mTrackInfos.add(track(0, TrackInfo.Type.TYPE_VIDEO, null, 720));
        } else {
            String[] definitions = {"FD", "LD", "SD", "HD"};
            int[] heights = {360, 480, 720, 1080};
            for (int i = 0; i < definitions.length; i++) {
                mediaInfo.mTrackInfos.add(track(i, TrackInfo.Type.TYPE_VOD, definitions[i], heights[i]));
            }
        }
        for (TrackInfo t : mediaInfo.mTrackInfos) {
            if (!current.containsKey(t.mType)) current.put(t.mType, t);
        }
        position = 0;
        if (onLoading != null) onLoading.onLoadingEnd();
        changeState(prepared);
        if (onTrackReady != null) onTrackReady.onTrackReady(mediaInfo);
        TrackInfo video = current.get(mediaInfo.mTrackInfos.get(0).mType);
        if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(video.videoWidth, video.videoHeight);
        if (onPrepared != null) onPrepared.onPrepared();
        if (autoPlay) {
            info(InfoCode.AutoPlayStart, 0, null);
            start();
        }
    }

    private TrackInfo track(int index, TrackInfo.Type type, String definition, int height) {
        TrackInfo t = new TrackInfo();
        t.index = index;
        t.mType = type;
        t.vodDefinition = definition;
        t.videoHeight = height;
        t.videoWidth = height * 16 / 9;
        t.videoBitrate = height * 1000;
        return t;
    }

    /**
     * Playback never advances in this stub: the position only changes in prepare and seekTo, and
     * nothing moves the state to completion or calls onCompletion, whereas the SDK does both as
     * the media plays.
     */
    public void start() {
        if (state == prepared || state == paused || state == completion) {
            changeState(started);
            if (!rendered) {
                rendered = true;
                if (onRenderingStart != null) onRenderingStart.onRenderingStart();
            }
        }
    }

    public void pause() { if (state == started) changeState(paused); }

    public void stop() { if (state != idle) changeState(stopped); }

    public void release() {
        stop();
        source = null;
        mediaInfo = null;
        state = idle;
    }

    public void reset() { release(); }

    /**
     * The seek finishes at once in this stub, with the info and seek-complete callbacks fired
     * inside the call; the SDK seeks asynchronously and reports completion later.
     */
    public void seekTo(long position, SeekMode mode) {
        this.position = Math.max(0, Math.min(position, getDuration()));
        info(InfoCode.CurrentPosition, this.position, null);
        if (onSeekComplete != null) onSeekComplete.onSeekComplete();
    }

    public void seekTo(long position) { seekTo(position, SeekMode.Inaccurate); }

    private void info(InfoCode code, long value, String msg) {
        if (onInfo == null) return;
        InfoBean bean = new InfoBean();
        bean.setCode(code);
        bean.setExtraValue(value);
        bean.setExtraMsg(msg);
        onInfo.onInfo(bean);
    }

    private void changeState(int newState) {
        state = newState;
        if (onStateChanged != null) onStateChanged.onStateChanged(newState);
    }

    public int getPlayerState() { return state; }

    public long getDuration() { return mediaInfo == null ? 0 : mediaInfo.mDuration; }
    public long getCurrentPosition() { return position; }
    public MediaInfo getMediaInfo() { return mediaInfo; }

    public void selectTrack(int index) { selectTrack(index, false); }

    public void selectTrack(int index, boolean accurate) {
        TrackInfo found = null;
        if (mediaInfo != null) {
            for (TrackInfo t : mediaInfo.mTrackInfos) if (t.index == index) found = t;
        }
        if (found == null) {
            ErrorInfo error = new ErrorInfo();
            error.setMsg("no track " + index);
            TrackInfo asked = new TrackInfo();
            asked.index = index;
            if (onTrackChanged != null) onTrackChanged.onChangedFail(asked, error);
            return;
        }
        current.put(found.mType, found);
        if (onTrackChanged != null) onTrackChanged.onChangedSuccess(found);
    }

    public TrackInfo currentTrack(TrackInfo.Type type) { return current.get(type); }
    public TrackInfo currentTrack(int type) { return current.get(TrackInfo.Type.values()[type]); }

    public void addExtSubtitle(String url) {
        if (mediaInfo == null) return;
        TrackInfo t = track(mediaInfo.mTrackInfos.size(), TrackInfo.Type.TYPE_SUBTITLE, null, 0);
        t.subtitleLang = url;
        mediaInfo.mTrackInfos.add(t);
        if (onSubtitle != null) onSubtitle.onSubtitleExtAdded(t.index, url);
    }

    public void selectExtSubtitle(int index, boolean enable) {
        if (mediaInfo == null) return;
        for (TrackInfo t : mediaInfo.mTrackInfos) {
            if (t.index == index && t.mType == TrackInfo.Type.TYPE_SUBTITLE) {
                if (enable) current.put(t.mType, t); else current.remove(t.mType);
            }
        }
    }

    public String getCacheFilePath(String url) {
        if (!cacheConfig.mEnable || cacheConfig.mDir == null || url == null) return null;
        return new File(cacheConfig.mDir, Integer.toHexString(url.hashCode()) + ".mp4").getPath();
    }

    public String getCacheFilePath(String vid, String format, String definition, int previewTime) {
        if (!cacheConfig.mEnable || cacheConfig.mDir == null || vid == null) return null;
        return new File(cacheConfig.mDir, vid + "_" + definition + "_" + previewTime + "." + format).getPath();
    }

    /**
     * The bitmap handed to the listener is blank, sized from the first track or 1 by 1 when
     * nothing is prepared; the SDK captures the frame on screen.
     */
    public void snapshot() {
        if (onSnapShot == null) return;
        TrackInfo video = mediaInfo == null ? null : mediaInfo.mTrackInfos.get(0);
        int w = video == null ? 1 : video.videoWidth, h = video == null ? 1 : video.videoHeight;
        onSnapShot.onSnapShot(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), w, h);
    }

    public int getVideoWidth() { TrackInfo t = firstVideo(); return t == null ? 0 : t.videoWidth; }
    public int getVideoHeight() { TrackInfo t = firstVideo(); return t == null ? 0 : t.videoHeight; }
    /**
     * This stub always gives 0; the SDK reports the rotation of the video stream.
     */
    public int getVideoRotation() { return 0; }

    private TrackInfo firstVideo() {
        if (mediaInfo == null || mediaInfo.mTrackInfos.isEmpty()) return null;
        return current.get(mediaInfo.mTrackInfos.get(0).mType);
    }

    public void setSurface(Surface surface) { this.surface = surface; }
    public void setDisplay(SurfaceHolder holder) { this.surface = holder; }
    /**
     * This is empty in this stub; the SDK passes the new surface size on to its renderer.
     */
    public void surfaceChanged() { }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public float getVolume() { return volume; }
    public void setVolume(float volume) { this.volume = volume; }
    public boolean isMute() { return mute; }
    public void setMute(boolean mute) { this.mute = mute; }
    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    public boolean isAutoPlay() { return autoPlay; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public ScaleMode getScaleMode() { return scaleMode; }
    public void setScaleMode(ScaleMode mode) { this.scaleMode = mode; }
    public MirrorMode getMirrorMode() { return mirrorMode; }
    public void setMirrorMode(MirrorMode mode) { this.mirrorMode = mode; }
    public RotateMode getRotateMode() { return rotateMode; }
    public void setRotateMode(RotateMode mode) { this.rotateMode = mode; }
    public PlayerConfig getConfig() { return config; }
    public void setConfig(PlayerConfig config) { this.config = config; }
    public void setCacheConfig(CacheConfig cacheConfig) { this.cacheConfig = cacheConfig; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public void setPreferPlayerName(String name) { this.preferPlayerName = name; }
    /**
     * These three setters ignore their arguments in this stub, while the SDK applies them to
     * bandwidth choice, accurate seeking and stream delay.
     */
    public void setDefaultBandWidth(int bandWidth) { }
    public void setMaxAccurateSeekDelta(int delta) { }
    public void setStreamDelayTime(int index, int time) { }
    public void enableHardwareDecoder(boolean enable) { this.hardwareDecoder = enable; }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    public void setOnInfoListener(OnInfoListener l) { onInfo = l; }
    public void setOnLoadingStatusListener(OnLoadingStatusListener l) { onLoading = l; }
    public void setOnRenderingStartListener(OnRenderingStartListener l) { onRenderingStart = l; }
    public void setOnStateChangedListener(OnStateChangedListener l) { onStateChanged = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
    public void setOnErrorListener(OnErrorListener l) { onError = l; }
    public void setOnTrackChangedListener(OnTrackChangedListener l) { onTrackChanged = l; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekComplete = l; }
    public void setOnSeiDataListener(OnSeiDataListener l) { onSeiData = l; }
    public void setOnSnapShotListener(OnSnapShotListener l) { onSnapShot = l; }
    public void setOnSubtitleDisplayListener(OnSubtitleDisplayListener l) { onSubtitle = l; }
    public void setOnTrackReadyListener(OnTrackReadyListener l) { onTrackReady = l; }
    public void setOnVideoRenderedListener(OnVideoRenderedListener l) { onVideoRendered = l; }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChanged = l; }
}
