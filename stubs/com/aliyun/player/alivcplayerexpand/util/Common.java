// Stand-in for the demo's asset copier: copies an asset folder to a path on a worker thread and reports on the main thread.
package com.aliyun.player.alivcplayerexpand.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Common {
    public interface FileOperateCallback {
        void onSuccess();
        void onFailed(String error);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile FileOperateCallback callback;

    private Common(Context context) { this.context = context.getApplicationContext(); }

    public static Common getInstance(Context context) { return new Common(context); }

    public Common copyAssetsToSD(String srcPath, String sdPath) {
        new Thread(() -> {
            try {
                String[] names = context.getAssets().list(srcPath);
                if (names == null || names.length == 0) throw new IOException("asset folder " + srcPath + " is empty");
                copy(context.getAssets(), srcPath, new File(sdPath));
                main.post(() -> { if (callback != null) callback.onSuccess(); });
            } catch (IOException e) {
                main.post(() -> { if (callback != null) callback.onFailed(e.getMessage()); });
            }
        }).start();
        return this;
    }

    private static void copy(AssetManager assets, String src, File dst) throws IOException {
        String[] names = assets.list(src);
        if (names != null && names.length > 0) {
            dst.mkdirs();
            for (String name : names) copy(assets, src + "/" + name, new File(dst, name));
            return;
        }
        try (InputStream in = assets.open(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    public void setFileOperateCallback(FileOperateCallback callback) { this.callback = callback; }
}
