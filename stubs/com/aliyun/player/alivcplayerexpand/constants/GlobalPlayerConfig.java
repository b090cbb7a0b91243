// Stand-in for the demo's global player settings.
package com.aliyun.player.alivcplayerexpand.constants;

public class GlobalPlayerConfig {
    public static final String DOWNLOAD_DIR_PATH = "download/";
    public static final String ENCRYPT_DIR_PATH = "encrypt/";

    public static class PlayCacheConfig {
        public static String mDir;
    }

    public static class PlayConfig {
        public static boolean mDisableDanmu;
        public static boolean mEnableAccurateSeekModule;
    }
}
