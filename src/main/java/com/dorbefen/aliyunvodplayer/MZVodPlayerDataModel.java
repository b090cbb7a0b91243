/*
 * Converts integer codes to Aliyun player enums and back, and turns player media, track and
 * thumbnail objects into fastjson JSONObject and JSONArray structures. One shared instance holds a
 * directory path, set by setPath, which jsImage uses as the root for saving bitmaps, so setPath
 * should run before jsImage. Methods starting with hy map codes to enums and return null for codes
 * they do not match, except hyTrackType, which falls back to TYPE_VOD. Methods starting with js
 * map enums back to codes. jsMediaInfo builds on the list converters, which call the per-item
 * converters.
 */
package com.dorbefen.aliyunvodplayer;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.IPlayer;
import com.aliyun.player.VidPlayerConfigGen;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.Thumbnail;
import com.aliyun.player.nativeclass.TrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MZVodPlayerDataModel {
    //单例
    public static MZVodPlayerDataModel instance;
    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static MZVodPlayerDataModel getInstance(){
        if (instance==null){
            instance = new MZVodPlayerDataModel();
        }
        return instance;
    }

    /**
     * Root directory for saved images; it stays null until setPath is called.
     */
    private String docPath = null;

    public void setPath(String path){
        this.docPath = path;
        // Creates the directory and any missing parents when absent; a failed mkdirs is not
        // reported to the caller.
        File menuDir = new File(this.docPath);
        if(!menuDir.exists()){
            menuDir.mkdirs();
        }
    }

    //播放器鉴权方式
    VidPlayerConfigGen.EncryptType hyEncryptType(int type) {
        // Codes 0, 1 and 2 select unencrypted, Aliyun VOD encryption and HLS encryption; any other
        // code returns null.
        VidPlayerConfigGen.EncryptType resultType = null;
        switch (type) {
            case 0:
                resultType = VidPlayerConfigGen.EncryptType.Unencrypted;
                break;
            case 1:
                resultType = VidPlayerConfigGen.EncryptType.AliyunVodEncryption;
                break;
            case 2:
                resultType = VidPlayerConfigGen.EncryptType.HLSEncryption;
                break;
            default:
                break;
        }

        return resultType;
    }

    //视频跳转方式
    public IPlayer.SeekMode hySeekMode(int seekType) {
        // Code 0 gives inaccurate seeking and 1 gives accurate seeking; other codes return null.
        IPlayer.SeekMode resultType = null;
        switch (seekType) {
            case 0:
                resultType = IPlayer.SeekMode.Inaccurate;
                break;

            case 1:
                resultType = IPlayer.SeekMode.Accurate;
                break;
            default:
                break;
        }
        return resultType;
    }
    //镜像状态
    public IPlayer.MirrorMode hyMirrorMode(int mode) {
        IPlayer.MirrorMode resultType = null;
        switch (mode) {
            case 0:
                resultType = IPlayer.MirrorMode.MIRROR_MODE_NONE;
                break;
            case 1:
                resultType = IPlayer.MirrorMode.MIRROR_MODE_VERTICAL;
                break;
            case 2:
                resultType = IPlayer.MirrorMode.MIRROR_MODE_HORIZONTAL;
                break;
            default:
                break;
        }
        return resultType;
    }
    /**
     * Inverse of hyMirrorMode: hyMirrorMode(2) gives MIRROR_MODE_HORIZONTAL, and passing that back
     * here returns 2; null or an unmatched mode returns 0, the same as MIRROR_MODE_NONE.
     */
    public int jsMirrorMode(IPlayer.MirrorMode type) {
        int resultDefinition = 0;
        if (IPlayer.MirrorMode.MIRROR_MODE_NONE == type) {
            resultDefinition = 0;
        } else if (IPlayer.MirrorMode.MIRROR_MODE_VERTICAL == type) {
            resultDefinition = 1;
        } else if (IPlayer.MirrorMode.MIRROR_MODE_HORIZONTAL == type) {
            resultDefinition = 2;
        }
        return resultDefinition;
    }

    //缩放状态
    public IPlayer.ScaleMode hyScaleMode(int mode) {
        IPlayer.ScaleMode resultType = null;
        switch (mode) {
            case 0:
                resultType = IPlayer.ScaleMode.SCALE_ASPECT_FIT;
                break;
            case 1:
                resultType = IPlayer.ScaleMode.SCALE_ASPECT_FILL;
                break;
            case 2:
                resultType = IPlayer.ScaleMode.SCALE_TO_FILL;
                break;
            default:
                break;
        }
        return resultType;
    }
    /**
     * Inverse of hyScaleMode; null or an unmatched mode returns 0, the same as SCALE_ASPECT_FIT.
     */
    public int jsScaleMode(IPlayer.ScaleMode type) {
        int resultDefinition = 0;
        if (IPlayer.ScaleMode.SCALE_ASPECT_FIT == type) {
            resultDefinition = 0;
        } else if (IPlayer.ScaleMode.SCALE_ASPECT_FILL == type) {
            resultDefinition = 1;
        } else if (IPlayer.ScaleMode.SCALE_TO_FILL == type) {
            resultDefinition = 2;
        }
        return resultDefinition;
    }

    //旋转方向
    IPlayer.RotateMode hyRotationMode(int rotation) {
        // Codes 0 to 3 are quarter turns of 0, 90, 180 and 270 degrees; other codes return null.
        IPlayer.RotateMode resultType = null;
        switch (rotation) {
            case 0:
                resultType = IPlayer.RotateMode.ROTATE_0;
                break;

            case 1:
                resultType = IPlayer.RotateMode.ROTATE_90;
                break;

            case 2:
                resultType = IPlayer.RotateMode.ROTATE_180;
                break;
            case 3:
                resultType = IPlayer.RotateMode.ROTATE_270;
                break;
            default:
                break;
        }
        return resultType;
    }
    /**
     * Inverse of hyRotationMode; null or an unmatched mode returns 0, the same as ROTATE_0.
     */
    public int jsRotationMode(IPlayer.RotateMode type) {
        int resultRotationMode = 0;
        if (IPlayer.RotateMode.ROTATE_0 == type) {
            resultRotationMode = 0;
        } else if (IPlayer.RotateMode.ROTATE_90 == type) {
            resultRotationMode = 1;
        } else if (IPlayer.RotateMode.ROTATE_180 == type) {
            resultRotationMode = 2;
        } else if (IPlayer.RotateMode.ROTATE_270 == type) {
            resultRotationMode = 3;
        }
        return resultRotationMode;
    }

    //封面信息
    public JSONObject jsThumbnailInfo(Thumbnail thumbInfo) {
        JSONObject resultDic = new JSONObject();
        // A null thumbnail gives an empty object rather than null, so the list converter still
        // adds an entry for it.
        if (thumbInfo == null) return resultDic;
        resultDic.put("url", thumbInfo.mURL);
        return resultDic;
    }
    public JSONArray jsThumbnailInfoList(List<Thumbnail> thumbnailList) {
        JSONArray resultArray = new JSONArray();
        // A null or empty list gives an empty array, never null.
        if (thumbnailList == null || thumbnailList.size() == 0) {
            return resultArray;
        }

       for (Thumbnail thumbInfo : thumbnailList) {
            resultArray.add(this.jsThumbnailInfo(thumbInfo));
        }

        return resultArray;
    }
    //轨迹类型
    public int jsTrackType(TrackInfo.Type trackType) {
        // Returns -1 for an unmatched type. The numbering differs from hyTrackType's: audio is 0
        // here, but hyTrackType(0) returns TYPE_VOD, so converting a code there and back does not
        // always return the same code.
        int resultType = -1;
        if (trackType == TrackInfo.Type.TYPE_AUDIO) {
            resultType = 0;
        } else if (TrackInfo.Type.TYPE_VIDEO == trackType) {
            resultType = 1;
        } else if (TrackInfo.Type.TYPE_VOD == trackType) {
            resultType = 2;
        } else if (TrackInfo.Type.TYPE_SUBTITLE == trackType) {
            resultType = 3;
        }

        return resultType;
    }
    //轨迹信息
    public JSONObject jsTrackInfo(TrackInfo trackInfo) {
        JSONObject resultData = new JSONObject();
        if (trackInfo == null) {
            return resultData;
        }

        // Unknown track types appear as -1 under "trackType".
        int trackType = this.jsTrackType(trackInfo.getType());
        resultData.put("trackIndex", trackInfo.getIndex());
        resultData.put("audioChannels", trackInfo.getAudioChannels());
        resultData.put("audioLanguage", trackInfo.getAudioLang());
        resultData.put("audioSampleFormat", trackInfo.getAudioSampleFormat());
        resultData.put("audioSamplerate", trackInfo.getAudioSampleRate());
        resultData.put("subtitleLanguage", trackInfo.getSubtitleLang());
        resultData.put("trackBitrate", trackInfo.getVideoBitrate());
        resultData.put("trackDefinitation", trackInfo.getVodDefinition());
        resultData.put("trackType", trackType);
        resultData.put("videoWidth", trackInfo.getVideoWidth());
        resultData.put("videoHeight", trackInfo.getVideoHeight());
        resultData.put("vodFileSize", trackInfo.getVodFileSize());
        resultData.put("vodFormat", trackInfo.getVodFormat());
        resultData.put("vodPlayUrl", trackInfo.getVodPlayUrl());
        resultData.put("waterMarkUrl", trackInfo.getVodWaterMarkPlayUrl());

        return resultData;
    }
    public JSONArray jsTrackInfoList(List<TrackInfo> trackInfoList) {
        JSONArray resultArray = new JSONArray();
        if (trackInfoList == null || trackInfoList.size() == 0) {
            return resultArray;
        }

        for (TrackInfo trackInfo : trackInfoList) {
            resultArray.add(this.jsTrackInfo(trackInfo));
        }

        return resultArray;
    }
    //媒体信息
    public JSONObject jsMediaInfo(MediaInfo mediaInfo) {
        JSONObject resultData = new JSONObject();
        // A null media info gives an empty object with none of the keys below.
        if (mediaInfo==null) return resultData;
        // Both nested arrays are built first; each is empty when its source list is null or empty.
        JSONArray tracksArray = this.jsTrackInfoList(mediaInfo.getTrackInfos());
        JSONArray thumbnailsArray = this.jsThumbnailInfoList(mediaInfo.getThumbnailList());
        resultData.put("coverUrl", mediaInfo.getCoverUrl());
        resultData.put("thumbnails", thumbnailsArray);
        resultData.put("duration", mediaInfo.getDuration());
        resultData.put("mediaType", mediaInfo.getMediaType());
        resultData.put("tracks", tracksArray);
        resultData.put("status", mediaInfo.getStatus());
        resultData.put("title", mediaInfo.getTitle());
        resultData.put("transcodeMode", mediaInfo.getTransCodeMode());

        return resultData;
    }

    // 图片数据转本地路径
    public String jsImage(Bitmap bitmap, String name) {
        // Stays empty on every failure path: a name that resolves outside the root, an unsupported
        // suffix, a compress that returns false, or an IOException.
        String imgPath = "";
        // The name may include subdirectories, so "shots/a.png" resolves to the root's
        // shots/a.png.
        String path = this.docPath + "/" + name;
        File imgFile = new File(path);
        // Names that resolve outside the root, such as "../a.png", are rejected before anything is
        // created or deleted.
        if (!isInsideDocPath(imgFile)) {
            return imgPath;
        }
        // Creates the intermediate directories that a nested name needs.
        File imgDir = imgFile.getParentFile();
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }
        if (imgFile.exists()) {
            imgFile.delete();
        }
        // The stream is opened before the suffix is checked, so an unsupported suffix still leaves
        // an empty file at the path.
        try (FileOutputStream fos = new FileOutputStream(imgFile)) {
            // The format is chosen from the text after the last dot, ignoring case. Only "jpeg",
            // "jpg" and "png" are matched; any other suffix leaves the format null and writes nothing.
            String suffix = name.substring(name.lastIndexOf(".")+1);
            Bitmap.CompressFormat compressFormat = null;
            if (suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("jpg")) {
                compressFormat = Bitmap.CompressFormat.JPEG;
            } else if (suffix.equalsIgnoreCase("png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
            // Quality 100 is passed to compress. When the format is null, the short-circuit skips
            // compress and written stays false.
            boolean written = compressFormat != null && bitmap.compress(compressFormat, 100, fos);
            fos.flush ();
            // Only set if compress wrote the image and flush completed without an IOException.
            if (written) {
                // Returns a relative path of "_doc/" plus the name, for example
                // "_doc/shots/a.png", not the absolute file path.
                imgPath = "_doc/"+name;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgPath;
    }

    private boolean isInsideDocPath(File file) {
        try {
            // The separator added in the next step keeps a sibling directory from matching: with a
            // root of /data/docs, the path /data/docs2/a.png does not start with "/data/docs/", so
            // it is rejected.
            String base = new File(this.docPath + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The file need not exist. Canonicalization resolves ".." segments, and symbolic links
            // in the parts that do exist, before the prefix comparison.
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be canonicalized is treated as outside the root.
            return false;
        }
    }

    public TrackInfo.Type hyTrackType(int type){
        // Codes 0 to 3 give VOD, video, audio and subtitle; any other code also falls back to
        // TYPE_VOD rather than null.
        TrackInfo.Type trackType = TrackInfo.Type.TYPE_VOD;
        switch (type){
            case 0:
                trackType = TrackInfo.Type.TYPE_VOD;
                break;
            case 1:
                trackType = TrackInfo.Type.TYPE_VIDEO;
                break;
            case 2:
                trackType = TrackInfo.Type.TYPE_AUDIO;
                break;
            case 3:
                trackType = TrackInfo.Type.TYPE_SUBTITLE;
                break;
            default:
                break;
        }

        return trackType;
    }
}
