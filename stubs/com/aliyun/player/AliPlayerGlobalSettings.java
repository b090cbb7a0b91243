// Stand-in for the player SDK's global settings: keeps the local-cache settings it is given.
package com.aliyun.player;

public class AliPlayerGlobalSettings {
    public static boolean localCacheEnabled;
    public static int maxBufferMemoryKB;
    public static String localCacheDir;
    public static long expireMin, maxCapacityMB, freeStorageMB;

    /**
     * This stub only records the values; nothing is cached, unlike the SDK, which turns on its
     * local cache.
     */
    public static void enableLocalCache(boolean enable, int maxBufferMemoryKB, String localCacheDir) {
        localCacheEnabled = enable;
        AliPlayerGlobalSettings.maxBufferMemoryKB = maxBufferMemoryKB;
        AliPlayerGlobalSettings.localCacheDir = localCacheDir;
    }

    public static void setCacheFileClearConfig(long expireMin, long maxCapacityMB, long freeStorageMB) {
        AliPlayerGlobalSettings.expireMin = expireMin;
        AliPlayerGlobalSettings.maxCapacityMB = maxCapacityMB;
        AliPlayerGlobalSettings.freeStorageMB = freeStorageMB;
    }
}
