// Stand-in for the weex host's SDK manager: posts work to the main thread.
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

public class WXSDKManager {
    private static final WXSDKManager INSTANCE = new WXSDKManager();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static WXSDKManager getInstance() { return INSTANCE; }

    public void postOnUiThread(Runnable runnable, long delayMillis) { handler.postDelayed(runnable, delayMillis); }
}
