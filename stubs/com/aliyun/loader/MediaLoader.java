/*
 * Stand-in for the player SDK's MediaLoader preloader (not served). load fetches the url on a worker
 * thread into the local cache dir that AliPlayerGlobalSettings.enableLocalCache set, then answers on
 * the main thread: onCompleted once the bytes are there, onError when the fetch fails. A paused url
 * holds its answer until resume; cancel drops the load and answers onCanceled.
 */
package com.aliyun.loader;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.player.AliPlayerGlobalSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MediaLoader {
    public interface OnLoadStatusListener {
        void onError(String url, int code, String msg);
        void onCompleted(String url);
        void onCanceled(String url);
    }

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static MediaLoader instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newCachedThreadPool();
    private volatile OnLoadStatusListener listener;
    private final Set<String> paused = new HashSet<>();
    private final Map<String, Object> loading = new HashMap<>();
    private final Map<String, Runnable> held = new HashMap<>();

    public static synchronized MediaLoader getInstance() {
        if (instance == null) instance = new MediaLoader();
        return instance;
    }

    public void setOnLoadStatusListener(OnLoadStatusListener listener) { this.listener = listener; }

    /** An answer for whichever listener is set when it is given. */
    private Runnable tell(Consumer<OnLoadStatusListener> answer) {
        return () -> {
            OnLoadStatusListener l = listener;
            if (l != null) answer.accept(l);
        };
    }

    /**
     * duration is ignored and the whole resource is fetched. The SDK's preloader loads only that
     * many milliseconds of media.
     */
    public synchronized void load(String url, long duration) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            tell(l -> l.onError(url, -1, "unsupported url")).run();
            return;
        }
        Object token = new Object();
        loading.put(url, token);
        File file = new File(AliPlayerGlobalSettings.localCacheDir, Integer.toHexString(url.hashCode()));
        worker.execute(() -> {
            Runnable answer;
            try (Response r = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
                if (r.isSuccessful()) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = r.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                    answer = tell(l -> l.onCompleted(url));
                } else {
                    int code = r.code();
                    answer = tell(l -> l.onError(url, code, "HTTP " + code));
                }
            } catch (IOException | RuntimeException e) {
                answer = tell(l -> l.onError(url, -1, "load failed: " + e.getMessage()));
            }
            Runnable done = answer;
            main.post(() -> finish(url, token, done));
        });
    }

    private synchronized void finish(String url, Object token, Runnable answer) {
        if (loading.get(url) != token) return;
        loading.remove(url);
        if (paused.contains(url)) held.put(url, answer);
        else answer.run();
    }

    public synchronized void pause(String url) { paused.add(url); }

    public synchronized void resume(String url) {
        paused.remove(url);
        Runnable answer = held.remove(url);
        if (answer != null) answer.run();
    }

    public synchronized void cancel(String url) {
        paused.remove(url);
        loading.remove(url);
        held.remove(url);
        tell(l -> l.onCanceled(url)).run();
    }
}
