// Stand-in for the player SDK's MPS source.
package com.aliyun.player.source;

public class VidMps extends VidSourceBase {
    private String mediaId, accessKeyId, accessKeySecret, securityToken, authInfo, hlsUriToken, playDomain;
    public String getMediaId() { return mediaId; }
    public void setMediaId(String mediaId) { this.mediaId = mediaId; }
    public String getAccessKeyId() { return accessKeyId; }
    public void setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
    public void setAccessKeySecret(String accessKeySecret) { this.accessKeySecret = accessKeySecret; }
    public String getSecurityToken() { return securityToken; }
    public void setSecurityToken(String securityToken) { this.securityToken = securityToken; }
    public String getAuthInfo() { return authInfo; }
    public void setAuthInfo(String authInfo) { this.authInfo = authInfo; }
    public String getHlsUriToken() { return hlsUriToken; }
    public void setHlsUriToken(String hlsUriToken) { this.hlsUriToken = hlsUriToken; }
    public String getPlayDomain() { return playDomain; }
    public void setPlayDomain(String playDomain) { this.playDomain = playDomain; }
}
