package com.aliyun.player.uniplugin.utils

import android.app.Activity
import android.content.Context
import android.view.DisplayCutout

/**
 * Safe insets of the display cutout, in real px; 0 when the context is no activity or the window
 * has no cutout.
 */
object DisplayUtils {
    private fun cutout(context: Context): DisplayCutout? =
        (context as? Activity)?.window?.decorView?.rootWindowInsets?.displayCutout

    fun getSafeInsetLeft(context: Context): Int = cutout(context)?.safeInsetLeft ?: 0

    fun getSafeInsetTop(context: Context): Int = cutout(context)?.safeInsetTop ?: 0

    fun getSafeInsetRight(context: Context): Int = cutout(context)?.safeInsetRight ?: 0

    fun getSafeInsetBottom(context: Context): Int = cutout(context)?.safeInsetBottom ?: 0
}
