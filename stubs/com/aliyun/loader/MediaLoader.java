/*
 * Stand-in for the player SDK's MediaLoader preloader (not served). A load is reported complete
 * at once unless it was paused; cancel reports cancelled. Nothing is fetched.
 */
package com.aliyun.loader;

import java.util.HashSet;
import java.util.Set;

public class MediaLoader {
    public interface OnLoadStatusListener {
        void onError(String url, int code, String msg);
        void onCompleted(String url);
        void onCanceled(String url);
    }

    private static MediaLoader instance;
    private OnLoadStatusListener listener;
    private final Set<String> paused = new HashSet<>();

    public static synchronized MediaLoader getInstance() {
        if (instance == null) instance = new MediaLoader();
        return instance;
    }

    public void setOnLoadStatusListener(OnLoadStatusListener listener) { this.listener = listener; }

    public void load(String url, long duration) {
        if (listener == null) return;
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            listener.onError(url, -1, "unsupported url");
        } else if (!paused.contains(url)) {
            listener.onCompleted(url);
        }
    }

    public void pause(String url) { paused.add(url); }

    public void resume(String url) {
        if (paused.remove(url) && listener != null) listener.onCompleted(url);
    }

    public void cancel(String url) {
        paused.remove(url);
        if (listener != null) listener.onCanceled(url);
    }
}
