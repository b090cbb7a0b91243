/*
 * Builds Aliyun player source objects (VidSts, VidAuth, LiveSts, VidMps) from JSON maps by copying
 * named string fields into each source's setters. The optional "region" key is applied only when
 * present. createVidSts and createVidAuth also pass the JSON to playConfig, which attaches a
 * "playerConfig" sub-object; createLiveSts and createVidMps do not.
 */
package com.aliyun.player.uniplugin.utils

import com.alibaba.fastjson.JSONObject
import com.aliyun.player.VidPlayerConfigGen
import com.aliyun.player.source.LiveSts
import com.aliyun.player.source.VidAuth
import com.aliyun.player.source.VidMps
import com.aliyun.player.source.VidSourceBase
import com.aliyun.player.source.VidSts

object PlayerSourceUtil {
    /**
     * This reads the same keys as the component's setSts, but it also applies playerConfig.
     */
    fun createVidSts(json: JSONObject): VidSts {
        val sts= VidSts()
        sts.vid=json.getString("vid")
        sts.accessKeyId=json.getString("accessKeyId")
        sts.accessKeySecret=json.getString("accessKeySecret")
        sts.securityToken=json.getString("securityToken")
        if (json.containsKey("region")) {
            sts.region = json.getString("region")
        }
        playConfig(json,sts)
        return sts
    }

    /**
     * Does nothing when "playerConfig" is absent. Otherwise each key is copied into one
     * VidPlayerConfigGen, which is then set on the source.
     */
    private fun playConfig(json: JSONObject,source:VidSourceBase){
        if (json.containsKey("playerConfig")) {
            val playerConfig = json.getJSONObject("playerConfig")
            val playerConfigGen = VidPlayerConfigGen()
            for (key in playerConfig.keys) {
                // Only "PreviewTime" is passed as an int, through getIntValue, so 30 or "30" both
                // give 30. Every other key is passed as its string form.
                if("PreviewTime"==key){
                    playerConfigGen.addPlayerConfig(key,playerConfig.getIntValue(key))
                }else{
                    playerConfigGen.addPlayerConfig(key,playerConfig.getString(key))
                }

            }
            source.setPlayConfig(playerConfigGen)
        }
    }

    fun createVidAuth(json: JSONObject):VidAuth{
        val vidAuth=VidAuth()
        vidAuth.setVid(json.getString("vid"))
        vidAuth.setPlayAuth(json.getString("playAuth"))
        if (json.containsKey("region")) {
            vidAuth.setRegion(json.getString("region"))
        }
        playConfig(json,vidAuth)
       return vidAuth;
    }
    /***
     * 创建直播源
     * @param json
     * @return LiveSts
     */
    fun createLiveSts(json: JSONObject): LiveSts {
        // The live source needs url, domain and stream in addition to the three credential fields.
        val liveSts=LiveSts()
        liveSts.url = json.getString("url")
        liveSts.accessKeyId = json.getString("accessKeyId")
        liveSts.accessKeySecret = json.getString("accessKeySecret")
        liveSts.securityToken = json.getString("securityToken")
        liveSts.domain = json.getString("domain")
        liveSts.stream=json.getString("stream")
        if (json.containsKey("region")) {
            liveSts.region = json.getString("region")
        }
        return liveSts
    }

    fun createVidMps(json: JSONObject):VidMps{
        // The media source takes mediaId, the credentials, authInfo and hlsUriToken, and gets no
        // playerConfig.
        val vidMps = VidMps()
        vidMps.mediaId=json.getString("mediaId")
        vidMps.accessKeyId=json.getString("accessKeyId")
        vidMps.accessKeySecret=json.getString("accessKeySecret")
        vidMps.securityToken=json.getString("securityToken")
        vidMps.authInfo=json.getString("authInfo")
        vidMps.hlsUriToken=json.getString("hlsUriToken")
        if (json.containsKey("region")) {
            vidMps.setRegion(json.getString("region"))
        }
        return vidMps;
    }
}
