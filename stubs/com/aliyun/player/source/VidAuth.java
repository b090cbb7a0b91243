// Stand-in for the player SDK's play-auth source.
package com.aliyun.player.source;

public class VidAuth extends VidSourceBase {
    private String vid, playAuth;
    public String getVid() { return vid; }
    public void setVid(String vid) { this.vid = vid; }
    public String getPlayAuth() { return playAuth; }
    public void setPlayAuth(String playAuth) { this.playAuth = playAuth; }
}
