// Stand-in for the player SDK's VID source base, carrying the optional play config.
package com.aliyun.player.source;

import com.aliyun.player.VidPlayerConfigGen;

public class VidSourceBase extends SourceBase {
    private VidPlayerConfigGen playConfig;
    public VidPlayerConfigGen getPlayConfig() { return playConfig; }
    public void setPlayConfig(VidPlayerConfigGen playConfig) { this.playConfig = playConfig; }
}
