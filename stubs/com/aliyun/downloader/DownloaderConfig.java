// Stand-in for the download SDK's DownloaderConfig.
package com.aliyun.downloader;

public class DownloaderConfig {
    public int mConnectTimeoutS;
    public String mHttpProxy;
    public String mReferrer;
    public int mNetworkTimeoutMs;
    public String mUserAgent;
}
