// Stand-in for the uni-app host's unit helper: real pixels to the 750-wide page units.
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;

public class UniViewUtils {
    public static float getWeexPxByReal(float realPx) {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return width <= 0 ? realPx : realPx * 750f / width;
    }
}
