// Stand-in for the demo's HTTP helper: an OkHttp GET whose answer is delivered on the main thread.
package com.aliyun.svideo.common.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AlivcOkHttpClient {
    public interface HttpCallBack {
        void onError(Request request, IOException e);
        void onSuccess(Request request, String result);
    }

    private static final AlivcOkHttpClient INSTANCE = new AlivcOkHttpClient();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static AlivcOkHttpClient getInstance() { return INSTANCE; }

    public void get(String url, HttpCallBack callBack) {
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { main.post(() -> callBack.onError(request, e)); }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    String body = r.body().string();
                    main.post(() -> callBack.onSuccess(request, body));
                } catch (IOException e) {
                    main.post(() -> callBack.onError(request, e));
                }
            }
        });
    }
}
