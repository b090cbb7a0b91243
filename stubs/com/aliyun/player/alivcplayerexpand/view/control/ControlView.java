// Stand-in for the demo's player control bar: keeps the settings and listeners it is given.
package com.aliyun.player.alivcplayerexpand.view.control;

import android.content.Context;
import android.widget.FrameLayout;

import com.aliyun.player.alivcplayerexpand.constants.GlobalPlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;

import java.util.List;

public class ControlView extends FrameLayout {
    public interface OnTrackInfoClickListener {
        void onDefinitionClick(List<TrackInfo> trackInfoList);
        void onBitrateClick(List<TrackInfo> trackInfoList);
        void onSubtitleClick(List<TrackInfo> trackInfoList);
        void onAudioClick(List<TrackInfo> trackInfoList);
        void onSpeedClick();
    }

    public interface OnControlViewHideListener { void onControlViewHide(boolean hide); }
    public interface OnDanmuInputFinishListener { void onInput(String text); }
    public interface OnSettingClickListener { void onSettingClick(); }
    public interface OnProgressChangeListener { void onProgressChange(int progress, long currentTime); }

    public boolean moreDisable, screenShotDisable, nextDisable, danmuDisable, controls = true;
    public String customTitle, theme, danmuHint;
    public OnDanmuInputFinishListener danmuInputFinishListener;
    public OnSettingClickListener settingClickListener;
    public OnProgressChangeListener progressChangeListener;

    public ControlView(Context context) { super(context); danmuDisable = GlobalPlayerConfig.PlayConfig.mDisableDanmu; }

    public void setOnDanmuInputFinishListener(OnDanmuInputFinishListener l) { danmuInputFinishListener = l; }
    public void setOnSettingClickListener(OnSettingClickListener l) { settingClickListener = l; }
    public void setOnProgressChangeListener(OnProgressChangeListener l) { progressChangeListener = l; }
    /**
     * These setters only store the value in a field and change no child view in this stub, unlike
     * the demo's ControlView, which updates its title, buttons and danmaku input from them.
     */
    public void setMoreDisable(boolean disable) { moreDisable = disable; }
    public void setScreenShotDisable(boolean disable) { screenShotDisable = disable; }
    public void setNextDisable(boolean disable) { nextDisable = disable; }
    public void setDanmuDisable(boolean disable) { danmuDisable = disable; }
    public void setControls(boolean show) { controls = show; }
    public void setCustomTitle(String title) { customTitle = title; }
    public void setTheme(String theme) { this.theme = theme; }
    public void setDanmuHint(String hint) { danmuHint = hint; }
    public void setChildPadding(int left, int top, int right, int bottom) { setPadding(left, top, right, bottom); }
}
