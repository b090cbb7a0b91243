/*
 * Stand-in for the demo's service addresses. The demo server can't be had, so the base address
 * comes from the system property aliyun.demo.server (default http://localhost:8080).
 */
package com.aliyun.player.aliyunplayerbase.net;

public class ServiceCommon {
    public static final String BASE_URL = System.getProperty("aliyun.demo.server", "http://localhost:8080");
    public static final String GET_VIDEO_PLAY_STS = BASE_URL + "/player/getVideoPlayStsInfo";
    public static final String GET_VIDEO_PLAY_LIVE_STS = BASE_URL + "/player/getLiveStsInfo";
    public static final String GET_VIDEO_PLAY_MPS = BASE_URL + "/player/getVideoPlayMpsInfo";
    public static final String GET_VIDEO_PLAY_AUTH = BASE_URL + "/player/getVideoPlayAuth";
    public static final String GET_VIDEO_DEFAULT_LIST = BASE_URL + "/player/getVideoList";
}
