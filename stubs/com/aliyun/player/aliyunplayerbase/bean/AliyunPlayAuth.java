// Stand-in for the demo server's play-auth answer bean.
package com.aliyun.player.aliyunplayerbase.bean;

public class AliyunPlayAuth {
    public static class PlayAuthBean {
        private String playAuth, videoId;
        public String getPlayAuth() { return playAuth; }
        public void setPlayAuth(String v) { playAuth = v; }
        public String getVideoId() { return videoId; }
        public void setVideoId(String v) { videoId = v; }
    }
}
