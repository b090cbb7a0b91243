/*
 * Stand-in for the download SDK's AliMediaDownloader (the SDK and its media service are not served).
 * prepare resolves the vid through the replacement demo server (ServiceCommon.BASE_URL, see
 * DemoServer) into its tracks; start fetches the selected track's media into the save dir. The work
 * runs on a worker thread and the listeners are called on the main thread.
 */
package com.aliyun.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.aliyunplayerbase.net.ServiceCommon;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AliMediaDownloader {
    public interface OnPreparedListener { void onPrepared(MediaInfo mediaInfo); }
    public interface OnProgressListener { void onDownloadingProgress(int percent); void onProcessingProgress(int percent); }
    public interface OnErrorListener { void onError(ErrorInfo errorInfo); }
    public interface OnCompletionListener { void onCompletion(); }

    private static final OkHttpClient HTTP = new OkHttpClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;
    private volatile boolean released;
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
    /**
     * The config is stored, but nothing in this stub reads it. Its timeouts, proxy, referrer and
     * user agent do not affect the requests, unlike the SDK, which applies them.
     */
    public void setDownloaderConfig(DownloaderConfig config) { this.config = config; }
    /**
     * Only the vid is read from the source. Its play auth or STS credentials are ignored, where
     * the SDK uses them to fetch play info from the VOD service.
     */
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
        if (released) return;
        worker.execute(() -> {
            HttpUrl url = HttpUrl.parse(ServiceCommon.BASE_URL + "/player/getVideoPlayInfo").newBuilder().addQueryParameter("vid", vid).build();
            try (Response r = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
                JSONObject json = JSON.parseObject(r.body().string());
                if (!json.getBooleanValue("result")) throw new IOException(json.getString("message"));
                MediaInfo info = new MediaInfo();
                info.mTitle = json.getJSONObject("data").getString("title");
                JSONArray tracks = json.getJSONObject("data").getJSONArray("tracks");
                for (int i = 0; i < tracks.size(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    TrackInfo t = new TrackInfo();
                    t.index = i;
                    t.mType = TrackInfo.Type.TYPE_VOD;
                    t.vodDefinition = track.getString("definition");
                    // Track sizes are made up from the index, not read from the media. Index 0
                    // gives 640x360 and index 1 gives 1066x600, since 600*16/9 truncates to 1066.
                    t.videoHeight = 360 + 240 * i;
                    t.videoWidth = t.videoHeight * 16 / 9;
                    t.vodFormat = track.getString("format");
                    t.vodFileSize = track.getLongValue("size");
                    t.vodPlayUrl = track.getString("url");
                    info.mTrackInfos.add(t);
                }
                main.post(() -> {
                    if (released) return;
                    mediaInfo = info;
                    if (onPrepared != null) onPrepared.onPrepared(info);
                });
            } catch (IOException | RuntimeException e) {
                fail("prepare failed: " + e.getMessage());
            }
        });
    }

    public void selectItem(int index) { selected = index; }

    public void start() {
        if (released) return;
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
        stopped = false;
        worker.execute(() -> {
            file.getParentFile().mkdirs();
            try (Response r = HTTP.newCall(new Request.Builder().url(track.vodPlayUrl).build()).execute()) {
                if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                long total = r.body().contentLength();
                long done = 0;
                try (InputStream in = r.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (stopped) return;
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = (int) (total > 0 ? done * 100 / total : 0);
                        main.post(() -> { if (!released && onProgress != null) onProgress.onDownloadingProgress(percent); });
                    }
                }
                main.post(() -> {
                    if (released) return;
                    if (onProgress != null) onProgress.onProcessingProgress(100);
                    filePath = file.getAbsolutePath();
                    if (onCompletion != null) onCompletion.onCompletion();
                });
            } catch (IOException e) {
                fail("download failed: " + e.getMessage());
            }
        });
    }

    private void fail(String msg) {
        ErrorInfo error = new ErrorInfo();
        error.setCode(ErrorCode.ERROR_UNKNOWN);
        error.setMsg(msg);
        main.post(() -> { if (!released && onError != null) onError.onError(error); });
    }

    public void stop() { stopped = true; }

    public void release() { released = stopped = true; mediaInfo = null; worker.shutdown(); }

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
