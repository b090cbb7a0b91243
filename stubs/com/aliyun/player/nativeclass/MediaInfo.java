// Stand-in for the player SDK's MediaInfo.
package com.aliyun.player.nativeclass;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    public List<TrackInfo> mTrackInfos = new ArrayList<>();
    public List<Thumbnail> mThumbnailList = new ArrayList<>();
    public String mCoverUrl, mMediaType, mStatus, mTitle, mTransCodeMode;
    public int mDuration;

    public List<TrackInfo> getTrackInfos() { return mTrackInfos; }
    public List<Thumbnail> getThumbnailList() { return mThumbnailList; }
    public String getCoverUrl() { return mCoverUrl; }
    public int getDuration() { return mDuration; }
    public String getMediaType() { return mMediaType; }
    public String getStatus() { return mStatus; }
    public String getTitle() { return mTitle; }
    public String getTransCodeMode() { return mTransCodeMode; }
}
