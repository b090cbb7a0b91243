/*
 * Stand-in for the demo's download manager: prepares a VID through the stand-in AliMediaDownloader,
 * lists one item per track, downloads (and pauses) the chosen track into the download dir, keeps the items in
 * DatabaseManager and tells every listener.
 */
package com.aliyun.player.alivcplayerexpand.util.download;

import android.content.Context;

import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.alivcplayerexpand.util.database.DatabaseManager;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliyunDownloadManager {
    public interface LoadDbDatasListener { void onLoadSuccess(List<AliyunDownloadMediaInfo> infos); }

    private static AliyunDownloadManager instance;
    private final Context context;
    private final List<AliyunDownloadInfoListener> listeners = new ArrayList<>();
    private final Map<AliyunDownloadMediaInfo, AliMediaDownloader> running = new HashMap<>();
    private String downloadDir;
    private VidSts vidSts;
    private VidAuth vidAuth;

    private AliyunDownloadManager(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (instance == null) instance = new AliyunDownloadManager(context);
        return instance;
    }

    public void setDownloadDir(String dir) { downloadDir = dir; }

    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }

    public void setmVidSts(VidSts sts) { vidSts = sts; vidAuth = null; }

    public void setmVidAuth(VidAuth auth) { vidAuth = auth; vidSts = null; }

    public void findDatasByDb(LoadDbDatasListener listener) { listener.onLoadSuccess(DatabaseManager.getInstance().selectAll()); }

    private AliMediaDownloader downloader(AliyunDownloadMediaInfo info, boolean stored) {
        AliMediaDownloader d = AliDownloaderFactory.create(context);
        d.setSaveDir(downloadDir);
        d.setOnErrorListener(error -> {
            info.setStatus(AliyunDownloadMediaInfo.Status.Error);
            if (stored) DatabaseManager.getInstance().save(info);
            for (AliyunDownloadInfoListener l : listeners) l.onError(info, error.getCode(), error.getMsg(), "");
        });
        return d;
    }

    private void prepare(AliMediaDownloader d, String vid) {
        if (vidSts != null) {
            VidSts s = new VidSts();
            s.setVid(vid == null ? vidSts.getVid() : vid);
            d.prepare(s);
        } else {
            VidAuth a = new VidAuth();
            a.setVid(vid == null ? (vidAuth == null ? null : vidAuth.getVid()) : vid);
            d.prepare(a);
        }
    }

    public void prepareDownload(VidSts sts) { vidSts = sts; vidAuth = null; prepareList(sts.getVid()); }

    public void prepareDownload(VidAuth auth) { vidAuth = auth; vidSts = null; prepareList(auth.getVid()); }

    private void prepareList(String vid) {
        AliyunDownloadMediaInfo asked = new AliyunDownloadMediaInfo();
        asked.setVid(vid);
        AliMediaDownloader d = downloader(asked, false);
        d.setOnPreparedListener(mediaInfo -> {
            List<AliyunDownloadMediaInfo> infos = new ArrayList<>();
            for (TrackInfo t : mediaInfo.getTrackInfos()) {
                AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo();
                info.setVid(vid);
                info.setTitle(mediaInfo.getTitle());
                info.setQuality(t.getVodDefinition());
                info.setFormat(t.getVodFormat());
                info.setSize(t.getVodFileSize());
                info.setQualityIndex(t.getIndex());
                info.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
                infos.add(info);
            }
            d.release();
            for (AliyunDownloadInfoListener l : listeners) l.onPrepared(infos);
        });
        prepare(d, vid);
    }

    public void startDownload(AliyunDownloadMediaInfo info) {
        if (info.getStatus() == AliyunDownloadMediaInfo.Status.Idle || info.getStatus() == AliyunDownloadMediaInfo.Status.Prepare) {
            DatabaseManager.getInstance().save(info);
            for (AliyunDownloadInfoListener l : listeners) l.onAdd(info);
        }
        AliMediaDownloader d = downloader(info, true);
        AliMediaDownloader previous = running.put(info, d);
        if (previous != null) previous.release();
        d.setOnPreparedListener(mediaInfo -> {
            d.selectItem(info.getQualityIndex());
            info.setStatus(AliyunDownloadMediaInfo.Status.Start);
            DatabaseManager.getInstance().save(info);
            for (AliyunDownloadInfoListener l : listeners) l.onStart(info);
            d.start();
        });
        d.setOnProgressListener(new AliMediaDownloader.OnProgressListener() {
            @Override
            public void onDownloadingProgress(int percent) {
                info.setProgress(percent);
                for (AliyunDownloadInfoListener l : listeners) l.onProgress(info, percent);
            }

            @Override
            public void onProcessingProgress(int percent) {
                for (AliyunDownloadInfoListener l : listeners) l.onFileProgress(info);
            }
        });
        d.setOnCompletionListener(() -> {
            info.setSavePath(d.getFilePath());
            info.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            DatabaseManager.getInstance().save(info);
            d.release();
            running.remove(info);
            for (AliyunDownloadInfoListener l : listeners) l.onCompletion(info);
        });
        prepare(d, info.getVid());
    }

    public void pauseDownload(AliyunDownloadMediaInfo info) {
        AliMediaDownloader d = running.remove(info);
        if (d != null) d.release();
        info.setStatus(AliyunDownloadMediaInfo.Status.Stop);
        DatabaseManager.getInstance().save(info);
        for (AliyunDownloadInfoListener l : listeners) l.onStop(info);
    }

    public void deleteFile(AliyunDownloadMediaInfo info) {
        AliMediaDownloader d = running.remove(info);
        if (d != null) d.release();
        if (info.getSavePath() != null) new File(info.getSavePath()).delete();
        DatabaseManager.getInstance().delete(info);
        for (AliyunDownloadInfoListener l : listeners) l.onDelete(info);
    }

    public void deleteAllFile() {
        for (AliMediaDownloader d : running.values()) d.release();
        running.clear();
        for (AliyunDownloadMediaInfo info : DatabaseManager.getInstance().selectAll()) {
            if (info.getSavePath() != null) new File(info.getSavePath()).delete();
        }
        DatabaseManager.getInstance().deleteAll();
        for (AliyunDownloadInfoListener l : listeners) l.onDeleteAll();
    }
}
