/*
 * Stand-in for the demo's VOD player view: a plain view holding a ControlView and the stand-in
 * AliPlayer. Setting a source prepares it; the settings, danmaku and screen mode it is given are
 * kept so a run can read them back.
 */
package com.aliyun.player.alivcplayerexpand.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.alivcplayerexpand.view.control.ControlView;
import com.aliyun.player.aliyunplayerbase.view.tipsview.OnTipsViewBackClickListener;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.LiveSts;
import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidMps;
import com.aliyun.player.source.VidSts;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.Danmaku;

public class AliyunVodPlayerView extends FrameLayout {
    public enum AliyunScreenMode { Small, Full }

    public interface OnScreenBrightnessListener { void onScreenBrightness(int brightness); }
    public interface OnPlayStateBtnClickListener { void onPlayBtnClick(int playerState); }
    public interface OnPlayNextBtnClickListener { void onNextClick(); }
    public interface OnBackListener { void onBack(); }
    public interface OnScreenModeClickListener { void onScreenModeClick(); }

    private final AliPlayer player;
    private final ControlView controlView;
    private AliyunScreenMode screenMode = AliyunScreenMode.Small;
    private SourceBase source;
    private String coverUri, danmakuUrl;
    private int screenBrightness;
    private boolean disableGesture, secure;
    public final List<Danmaku> danmakus = new ArrayList<>();
    private OnScreenModeClickListener onScreenModeClickListener;
    private AliPlayer.OnVerifyTimeExpireCallback verifyCallback;

    public AliyunVodPlayerView(Context context) { this(context, null); }

    public AliyunVodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = AliPlayerFactory.createAliPlayer(context.getApplicationContext());
        controlView = new ControlView(context);
        addView(controlView);
    }

    public ControlView getControlView() { return controlView; }
    public AliyunScreenMode getScreenMode() { return screenMode; }
    public boolean isAutoPlay() { return player.isAutoPlay(); }
    public void setAutoPlay(boolean autoPlay) { player.setAutoPlay(autoPlay); }

    /**
     * This empty body, like those of the play-button, next, track-info, brightness, control-hide
     * and tips-back setters, drops the listener, so those callbacks never fire in this stub; the
     * demo's view keeps each one and calls it from its controls.
     */
    public void setOnBackListener(OnBackListener l) { }
    public void setOnPreparedListener(IPlayer.OnPreparedListener l) { player.setOnPreparedListener(l); }
    public void setOnStateChangeListener(IPlayer.OnStateChangedListener l) { player.setOnStateChangedListener(l); }
    public void setOnInfoListener(IPlayer.OnInfoListener l) { player.setOnInfoListener(l); }
    public void setOnLoadingListener(IPlayer.OnLoadingStatusListener l) { player.setOnLoadingStatusListener(l); }
    public void setOnTrackChangedListener(IPlayer.OnTrackChangedListener l) { player.setOnTrackChangedListener(l); }
    public void setOnErrorListener(IPlayer.OnErrorListener l) { player.setOnErrorListener(l); }
    public void setOnCompletionListener(IPlayer.OnCompletionListener l) { player.setOnCompletionListener(l); }
    public void setOnPlayStateBtnClickListener(OnPlayStateBtnClickListener l) { }
    public void setOnPlayNextBtnClickListener(OnPlayNextBtnClickListener l) { }
    public void setOnTrackInfoClickListener(ControlView.OnTrackInfoClickListener l) { }
    public void setOnScreenBrightness(OnScreenBrightnessListener l) { }
    public void setOnControlViewHideListener(ControlView.OnControlViewHideListener l) { }
    public void setOnTipsViewBackClickListener(OnTipsViewBackClickListener l) { }
    public void setOutOnVerifyTimeExpireCallback(AliPlayer.OnVerifyTimeExpireCallback callback) { verifyCallback = callback; }
    public void setOnScreenModeClickListener(OnScreenModeClickListener l) { onScreenModeClickListener = l; }

    public void setScreenBrightness(int brightness) { screenBrightness = brightness; }
    public int getScreenBrightness() { return screenBrightness; }

    private void open(SourceBase source) {
        this.source = source;
        player.setDataSource(source);
        player.prepare();
    }

    public void setLocalSource(UrlSource source) { open(source); }
    public void setVidSts(VidSts source) { open(source); }
    public void setVidMps(VidMps source) { open(source); }
    public void setAuthInfo(VidAuth source) { open(source); }
    public void setLiveStsDataSource(LiveSts source) { open(source); }

    public void updateStsInfo(StsInfo info) {
        if (!(source instanceof VidSts)) return;
        VidSts sts = (VidSts) source;
        sts.setAccessKeyId(info.getAccessKeyId());
        sts.setAccessKeySecret(info.getAccessKeySecret());
        sts.setSecurityToken(info.getSecurityToken());
        if (info.getRegion() != null) sts.setRegion(info.getRegion());
    }

    public void updateAuthInfo(VidAuth auth) {
        source = auth;
    }

    public SourceBase getSource() { return source; }
    public void setCoverUri(String uri) { coverUri = uri; }
    public String getCoverUri() { return coverUri; }
    public IPlayer.ScaleMode getScaleMode() { return player.getScaleMode(); }
    public void setScaleMode(IPlayer.ScaleMode mode) { player.setScaleMode(mode); }
    public IPlayer.MirrorMode getRenderMirrorMode() { return player.getMirrorMode(); }
    public void setRenderMirrorMode(IPlayer.MirrorMode mode) { player.setMirrorMode(mode); }
    public boolean isDisableGesture() { return disableGesture; }
    public void setDisableGesture(boolean disable) { disableGesture = disable; }

    public void setSecure(boolean secure) {
        this.secure = secure;
        if (getContext() instanceof Activity) {
            if (secure) ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void prepare() { player.prepare(); }

    public void prepareAndPlay() {
        player.prepare();
        player.start();
    }

    public void start() { player.start(); }
    public void pause() { player.pause(); }
    public int getPlayerState() { return player.getPlayerState(); }
    public void seekTo(int position) { player.seekTo(position, IPlayer.SeekMode.Accurate); }
    public void setmDanmaku(String url) { danmakuUrl = url; }
    public String getDanmakuUrl() { return danmakuUrl; }
    public void sendDanmaku(Danmaku danmaku) { danmakus.add(danmaku); }
    public void addCustomDanmaku(Danmaku danmaku) { danmakus.add(danmaku); }
    public void selectTrack(TrackInfo track) { player.selectTrack(track.getIndex()); }
    public MediaInfo getMediaInfo() { return player.getMediaInfo(); }
    public long getDuration() { return player.getDuration(); }
    public float getCurrentSpeed() { return player.getSpeed(); }
    public void setCurrentSpeed(float speed) { player.setSpeed(speed); }
    public float getCurrentVolume() { return player.getVolume(); }
    public void setCurrentVolume(float volume) { player.setVolume(volume); }
    public void setMute(boolean mute) { player.setMute(mute); }
    public boolean isMute() { return player.isMute(); }
    /**
     * Here this and changedToPortrait only change the stored mode and leave the activity
     * orientation and view size as they are, unlike the demo's view, which rotates and resizes
     * itself.
     */
    public void changedToLandForwardScape(boolean fromPort) { screenMode = AliyunScreenMode.Full; }
    public void changedToPortrait(boolean fromPort) { screenMode = AliyunScreenMode.Small; }
    public TrackInfo currentTrack(TrackInfo.Type type) { return player.currentTrack(type); }
    public void onStop() { player.pause(); }
    public void onDestroy() { player.release(); }
}
