// Stand-in for the demo's quality item: the display name of a definition key.
package com.aliyun.player.alivcplayerexpand.view.quality;

import android.content.Context;

public class QualityItem {
    private final String name;

    private QualityItem(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * This stub ignores context and isMts and uses fixed names. The demo's item reads its names
     * from app string resources.
     */
    public static QualityItem getItem(Context context, String quality, boolean isMts) {
        String key = quality == null ? "" : quality;
        switch (key) {
            case "FD": return new QualityItem("流畅");
            case "LD": return new QualityItem("标清");
            case "SD": return new QualityItem("高清");
            case "HD": return new QualityItem("超清");
            case "OD": return new QualityItem("原画");
            case "2K": return new QualityItem("2K");
            case "4K": return new QualityItem("4K");
            case "AUTO": return new QualityItem("自动");
            default: return new QualityItem(key);
        }
    }
}
