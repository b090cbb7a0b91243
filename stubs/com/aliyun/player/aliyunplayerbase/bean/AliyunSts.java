// Stand-in for the demo server's STS answer bean.
package com.aliyun.player.aliyunplayerbase.bean;

public class AliyunSts {
    public static class StsBean {
        private String accessKeyId, accessKeySecret, securityToken, expiration;
        public String getAccessKeyId() { return accessKeyId; }
        public void setAccessKeyId(String v) { accessKeyId = v; }
        public String getAccessKeySecret() { return accessKeySecret; }
        public void setAccessKeySecret(String v) { accessKeySecret = v; }
        public String getSecurityToken() { return securityToken; }
        public void setSecurityToken(String v) { securityToken = v; }
        public String getExpiration() { return expiration; }
        public void setExpiration(String v) { expiration = v; }
    }
}
