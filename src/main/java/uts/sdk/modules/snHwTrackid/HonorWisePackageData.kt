package uts.sdk.modules.snHwTrackid

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 荣耀渠道专属系统参数
open class HonorWisePackageData(
    @JsonNotNull open var wiseParams: String,           // 荣耀厂商常量
    @JsonNotNull open var clickTime: Number,            // 点击广告到下载完成的时长（毫秒）
    @JsonNotNull open var downloadTime: String,         // 点击广告到下载完成的时间（毫秒级时间戳）
    @JsonNotNull open var installTime: String,          // 从用户下载完成到安装打开的时间（毫秒级时间戳）
    @JsonNotNull open var code: String                  // 渠道 isv 提供的媒体推广密钥，用于区分不同的推广媒体
):
    UTSObject()
