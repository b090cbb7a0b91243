// Stand-in for the player SDK's IPlayer (not served by any registry): listener types and enums the plug-in uses.
package com.aliyun.player;

import android.graphics.Bitmap;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;

public interface IPlayer {
    int idle = 0, initalized = 1, prepared = 2, started = 3, paused = 4, stopped = 5, completion = 6, error = 7;

    enum SeekMode {
        Accurate(1), Inaccurate(16);
        private final int value;
        SeekMode(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    enum MirrorMode { MIRROR_MODE_NONE, MIRROR_MODE_HORIZONTAL, MIRROR_MODE_VERTICAL }

    enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_TO_FILL }

    enum RotateMode { ROTATE_0, ROTATE_90, ROTATE_180, ROTATE_270 }

    interface OnPreparedListener { void onPrepared(); }
    interface OnInfoListener { void onInfo(InfoBean infoBean); }
    interface OnLoadingStatusListener { void onLoadingBegin(); void onLoadingProgress(int percent, float netSpeed); void onLoadingEnd(); }
    interface OnRenderingStartListener { void onRenderingStart(); }
    interface OnStateChangedListener { void onStateChanged(int newState); }
    interface OnCompletionListener { void onCompletion(); }
    interface OnErrorListener { void onError(ErrorInfo errorInfo); }
    interface OnTrackChangedListener { void onChangedSuccess(TrackInfo trackInfo); void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo); }
    interface OnSeekCompleteListener { void onSeekComplete(); }
    interface OnSeiDataListener { void onSeiData(int type, byte[] data); }
    interface OnSnapShotListener { void onSnapShot(Bitmap bitmap, int width, int height); }
    interface OnSubtitleDisplayListener {
        void onSubtitleExtAdded(int trackIndex, String url);
        void onSubtitleShow(int trackIndex, long id, String data);
        void onSubtitleHide(int trackIndex, long id);
        void onSubtitleHeader(int trackIndex, String header);
    }
    interface OnTrackReadyListener { void onTrackReady(MediaInfo mediaInfo); }
    interface OnVideoRenderedListener { void onVideoRendered(long timeMs, long pts); }
    interface OnVideoSizeChangedListener { void onVideoSizeChanged(int width, int height); }
}
