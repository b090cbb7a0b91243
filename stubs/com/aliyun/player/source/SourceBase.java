// Stand-in for the player SDK's common source base (region holder).
package com.aliyun.player.source;

public class SourceBase {
    private String region = "cn-shanghai";
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
}
