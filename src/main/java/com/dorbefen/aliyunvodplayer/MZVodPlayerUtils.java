/*
 * Calls a remote authorization server through OkHttp, blocking the calling thread until each
 * response arrives. checkAuth sends the access id, package name and module as query parameters. It
 * returns the server's "status" flag and stores the "applicationId" from the reply. getSts sends
 * that stored id as "info" and returns the parsed reply, so it depends on an earlier checkAuth.
 * The server base comes from the system property mzvodplayer.auth.server, with a built-in default.
 */
package com.dorbefen.aliyunvodplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MZVodPlayerUtils {
    public static MZVodPlayerUtils instance;
    /**
     * The property is read once, when the instance is created, so later changes to it do not reach
     * an existing instance.
     */
    private String authUrl = System.getProperty("mzvodplayer.auth.server", "https://license-server.example");
    public static MZVodPlayerUtils getInstance() {
        if (instance == null) {
            instance = new MZVodPlayerUtils();
        }
        return instance;
    }
    /**
     * Stays empty until checkAuth parses a reply, and is overwritten on each parsed reply.
     */
    private String applicationId = "";
    public Boolean checkAuth(String urlPath,JSONObject config){

        Boolean result = false;
        // Without both keys, no request is sent and the method returns false.
        if (config.containsKey("accessId") && config.containsKey("packageName")){
            String accessToken = config.getString("accessId");
            String packageName = config.getString("packageName");
            String module = config.getString("module");
            String url = authUrl+urlPath+"?accessId="+accessToken+"&packageName="+packageName+"&module="+module;
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                JSONObject data = JSON.parseObject(response.body().string());
                Boolean status = data.getBoolean("status");
                applicationId = data.getString("applicationId");

                return status;
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
        }
        return result;
    }

    public JSONObject getSts(String urlPath){
        JSONObject resultJson = null;
        String url = authUrl+urlPath+"?info="+applicationId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            resultJson = JSON.parseObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultJson;
    }
}
