// Stand-in for the player SDK's factory: creates the stand-in AliPlayer.
package com.aliyun.player;

import android.content.Context;

import java.util.UUID;

public class AliPlayerFactory {
    private static final String DEVICE_UUID = UUID.randomUUID().toString();

    public static AliPlayer createAliPlayer(Context context) { return new AliPlayer(context); }

    public static String getDeviceUUID() { return DEVICE_UUID; }

    public static String getSdkVersion() { return "stand-in"; }
}
