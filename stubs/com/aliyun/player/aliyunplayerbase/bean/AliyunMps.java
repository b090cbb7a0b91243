// Stand-in for the demo server's MPS answer bean.
package com.aliyun.player.aliyunplayerbase.bean;

public class AliyunMps {
    public static class MpsBean {
        private String mediaId, accessKeyId, accessKeySecret, securityToken, authInfo, hlsUriToken, region;
        public String getMediaId() { return mediaId; }
        public void setMediaId(String v) { mediaId = v; }
        public String getAccessKeyId() { return accessKeyId; }
        public void setAccessKeyId(String v) { accessKeyId = v; }
        public String getAccessKeySecret() { return accessKeySecret; }
        public void setAccessKeySecret(String v) { accessKeySecret = v; }
        public String getSecurityToken() { return securityToken; }
        public void setSecurityToken(String v) { securityToken = v; }
        public String getAuthInfo() { return authInfo; }
        public void setAuthInfo(String v) { authInfo = v; }
        public String getHlsUriToken() { return hlsUriToken; }
        public void setHlsUriToken(String v) { hlsUriToken = v; }
        public String getRegion() { return region; }
        public void setRegion(String v) { region = v; }
    }
}
