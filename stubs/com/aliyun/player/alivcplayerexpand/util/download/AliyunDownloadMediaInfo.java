// Stand-in for the demo's download item bean; two items are equal when vid, quality and format match.
package com.aliyun.player.alivcplayerexpand.util.download;

import java.util.Objects;

public class AliyunDownloadMediaInfo {
    public enum Status { Idle, Prepare, Wait, Start, Stop, Complete, Error, Delete }

    private String vid, quality, format, title, savePath;
    private long size;
    private int progress, qualityIndex;
    private Status status = Status.Idle;

    public String getVid() { return vid; }
    public void setVid(String v) { vid = v; }
    public String getQuality() { return quality; }
    public void setQuality(String v) { quality = v; }
    public String getFormat() { return format; }
    public void setFormat(String v) { format = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getSavePath() { return savePath; }
    public void setSavePath(String v) { savePath = v; }
    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
    public int getProgress() { return progress; }
    public void setProgress(int v) { progress = v; }
    public int getQualityIndex() { return qualityIndex; }
    public void setQualityIndex(int v) { qualityIndex = v; }
    public Status getStatus() { return status; }
    public void setStatus(Status v) { status = v; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AliyunDownloadMediaInfo)) return false;
        AliyunDownloadMediaInfo other = (AliyunDownloadMediaInfo) o;
        return Objects.equals(vid, other.vid) && Objects.equals(quality, other.quality) && Objects.equals(format, other.format);
    }

    @Override
    public int hashCode() { return Objects.hash(vid, quality, format); }
}
