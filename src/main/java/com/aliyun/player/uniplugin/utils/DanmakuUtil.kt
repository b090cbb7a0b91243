/*
 * Converts one JSON object into a single danmaku item for the danmaku library, setting its text,
 * display time, size and colors.
 */
package com.aliyun.player.uniplugin.utils

import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.utils.UniResourceUtils
import master.flame.danmaku.danmaku.model.Danmaku

object DanmakuUtil {

    fun parse(data: JSONObject): Danmaku {
        val content = data.getString("content")
        val position = data.getLongValue("position")
        // Missing keys fall back to "white" text and size 8f. Colors pass through
        // UniResourceUtils.getColor, and the shadow, underline and border colors are set only when
        // their keys are present.
        val textColor: String? = if (data.containsKey("textColor")) {
            data.getString("textColor")
        } else {
            "white"
        }
        val textSize: Float = if (data.containsKey("textSize")) {
            data.getFloatValue("textSize")
        } else {
            8f
        }
        val danmaku = Danmaku(content)
        danmaku.textSize = textSize
        danmaku.textColor = UniResourceUtils.getColor(textColor)
        if (data.containsKey("textShadowColor")) {
            danmaku.textShadowColor = UniResourceUtils.getColor(data.getString("textShadowColor"))
        }
        if (data.containsKey("underlineColor")) {
            danmaku.underlineColor = UniResourceUtils.getColor(data.getString("underlineColor"))
        }
        if (data.containsKey("borderColor")) {
            danmaku.borderColor = UniResourceUtils.getColor(data.getString("borderColor"))
        }
        // A missing "position" reads as 0 through getLongValue, so the item is timed at 0.
        danmaku.setTime(position)
        return danmaku
    }

}
