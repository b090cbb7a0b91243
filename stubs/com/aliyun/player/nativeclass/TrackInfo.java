// Stand-in for the player SDK's TrackInfo.
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type { TYPE_VIDEO, TYPE_AUDIO, TYPE_SUBTITLE, TYPE_VOD }

    public int index;
    public Type mType = Type.TYPE_VOD;
    public String vodDefinition;
    public int videoHeight, videoWidth, videoBitrate;
    public long vodFileSize;
    public String vodFormat, vodPlayUrl, vodWaterMarkPlayUrl;
    public int audioChannels, audioSampleFormat, audioSampleRate;
    public String audioLang, subtitleLang;

    public int getIndex() { return index; }
    public Type getType() { return mType; }
    public String getVodDefinition() { return vodDefinition; }
    public int getVideoHeight() { return videoHeight; }
    public int getVideoWidth() { return videoWidth; }
    public int getVideoBitrate() { return videoBitrate; }
    public long getVodFileSize() { return vodFileSize; }
    public String getVodFormat() { return vodFormat; }
    public String getVodPlayUrl() { return vodPlayUrl; }
    public String getVodWaterMarkPlayUrl() { return vodWaterMarkPlayUrl; }
    public int getAudioChannels() { return audioChannels; }
    public String getAudioLang() { return audioLang; }
    public int getAudioSampleFormat() { return audioSampleFormat; }
    public int getAudioSampleRate() { return audioSampleRate; }
    public String getSubtitleLang() { return subtitleLang; }
}
