// Stand-in for the player SDK's Thumbnail.
package com.aliyun.player.nativeclass;

public class Thumbnail {
    public String mURL;
}
