// Stand-in for the player SDK's VidPlayerConfigGen: collects the play config as a JSON string.
package com.aliyun.player;

import org.json.JSONException;
import org.json.JSONObject;

public class VidPlayerConfigGen {
    public enum EncryptType { Unencrypted, AliyunVodEncryption, HLSEncryption }

    private final JSONObject config = new JSONObject();

    public void addPlayerConfig(String key, int value) { put(key, value); }
    public void addPlayerConfig(String key, String value) { put(key, value); }
    public void setPreviewTime(int previewTime) { put("PreviewTime", previewTime); }
    public void setMtsHlsUriToken(String token) { put("MtsHlsUriToken", token); }
    public void setEncryptType(EncryptType type) { put("EncryptType", type == null ? null : type.name()); }

    private void put(String key, Object value) {
        try { config.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    public String genConfig() { return config.toString(); }
}
