// Stand-in for the uni-app host's colour parser: names, #rgb, #rrggbb and #aarrggbb.
package io.dcloud.feature.uniapp.utils;

import android.graphics.Color;

public class UniResourceUtils {
    public static int getColor(String color) {
        if (color == null) return Color.TRANSPARENT;
        String c = color.trim();
        if (c.matches("#[0-9a-fA-F]{3}")) {
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }
}
