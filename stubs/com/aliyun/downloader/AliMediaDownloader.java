/*
 * Stand-in for the download SDK's AliMediaDownloader (the SDK and its media service are not served).
 * prepare answers with the tracks a VOD source offers; start writes the selected track as a local
 * file under the save dir and reports progress and completion through the same listeners.
 */
package com.aliyun.downloader;

import android.content.Context;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AliMediaDownloader {
    public interface OnPreparedListener { void onPrepared(MediaInfo mediaInfo); }
    public interface OnProgressListener { void onDownloadingProgress(int percent); void onProcessingProgress(int percent); }
    public interface OnErrorListener { void onError(ErrorInfo errorInfo); }
    public interface OnCompletionListener { void onCompletion(); }

    private static final String[] DEFINITIONS = {"FD", "LD", "SD", "HD"};

    private String saveDir;
    private String vid;
    private MediaInfo mediaInfo;
    private int selected = -1;
    private String filePath;
    private DownloaderConfig config = new DownloaderConfig();
    private OnPreparedListener onPrepared;
    private OnProgressListener onProgress;
    private OnErrorListener onError;
    private OnCompletionListener onCompletion;

    AliMediaDownloader(Context context) { }

    public void setSaveDir(String saveDir) { this.saveDir = saveDir; }
    public void setDownloaderConfig(DownloaderConfig config) { this.config = config; }
    public void prepare(VidAuth source) { prepare(source.getVid()); }
    public void prepare(VidSts source) { prepare(source.getVid()); }
    public void updateSource(VidAuth source) { vid = source.getVid(); }
    public void updateSource(VidSts source) { vid = source.getVid(); }

    private void prepare(String vid) {
        if (vid == null || vid.isEmpty()) {
            fail("vid is empty");
            return;
        }
        this.vid = vid;
        mediaInfo = new MediaInfo();
        mediaInfo.mTitle = vid;
        for (int i = 0; i < DEFINITIONS.length; i++) {
            TrackInfo t = new TrackInfo();
            t.index = i;
            t.mType = TrackInfo.Type.TYPE_VOD;
            t.vodDefinition = DEFINITIONS[i];
            t.videoHeight = 360 + 240 * i;
            t.videoWidth = t.videoHeight * 16 / 9;
            t.vodFormat = "mp4";
            t.vodFileSize = 1024L * (i + 1);
            mediaInfo.mTrackInfos.add(t);
        }
        if (onPrepared != null) onPrepared.onPrepared(mediaInfo);
    }

    public void selectItem(int index) { selected = index; }

    public void start() {
        if (mediaInfo == null || selected < 0 || selected >= mediaInfo.mTrackInfos.size()) {
            fail("prepare and selectItem must come before start");
            return;
        }
        if (saveDir == null) {
            fail("save dir is not set");
            return;
        }
        TrackInfo track = mediaInfo.mTrackInfos.get(selected);
        File file = new File(saveDir, vid + "_" + track.vodDefinition + "." + track.vodFormat);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("stand-in media " + vid + " " + track.vodDefinition).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        if (onProgress != null) {
            onProgress.onDownloadingProgress(100);
            onProgress.onProcessingProgress(100);
        }
        filePath = file.getAbsolutePath();
        if (onCompletion != null) onCompletion.onCompletion();
    }

    private void fail(String msg) {
        ErrorInfo error = new ErrorInfo();
        error.setCode(ErrorCode.ERROR_UNKNOWN);
        error.setMsg(msg);
        if (onError != null) onError.onError(error);
    }

    public void stop() { }

    public void release() { mediaInfo = null; }

    public void deleteFile() {
        if (filePath != null) new File(filePath).delete();
        filePath = null;
    }

    public String getFilePath() { return filePath; }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    public void setOnProgressListener(OnProgressListener l) { onProgress = l; }
    public void setOnErrorListener(OnErrorListener l) { onError = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
}
