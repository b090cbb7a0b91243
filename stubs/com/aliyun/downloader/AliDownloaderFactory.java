// Stand-in for the download SDK's factory: creates the stand-in AliMediaDownloader.
package com.aliyun.downloader;

import android.content.Context;

public class AliDownloaderFactory {
    public static AliMediaDownloader create(Context context) { return new AliMediaDownloader(context); }
}
