// Stand-in for the player SDK's UrlSource.
package com.aliyun.player.source;

public class UrlSource extends SourceBase {
    private String uri;
    private String cacheFilePath;
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public String getCacheFilePath() { return cacheFilePath; }
    public void setCacheFilePath(String cacheFilePath) { this.cacheFilePath = cacheFilePath; }
}
