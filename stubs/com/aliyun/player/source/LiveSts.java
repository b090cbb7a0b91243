// Stand-in for the player SDK's live STS source.
package com.aliyun.player.source;

public class LiveSts extends SourceBase {
    private String url, accessKeyId, accessKeySecret, securityToken, domain, stream;
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getAccessKeyId() { return accessKeyId; }
    public void setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
    public void setAccessKeySecret(String accessKeySecret) { this.accessKeySecret = accessKeySecret; }
    public String getSecurityToken() { return securityToken; }
    public void setSecurityToken(String securityToken) { this.securityToken = securityToken; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getStream() { return stream; }
    public void setStream(String stream) { this.stream = stream; }
}
