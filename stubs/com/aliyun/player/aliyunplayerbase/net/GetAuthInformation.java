/*
 * Stand-in for the demo's credential fetcher: asks the demo server (ServiceCommon) and reads its
 * {"result": true, "data": {...}} answer into the bean; anything else is an error message.
 */
package com.aliyun.player.aliyunplayerbase.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.aliyunplayerbase.bean.AliyunMps;
import com.aliyun.player.aliyunplayerbase.bean.AliyunPlayAuth;
import com.aliyun.player.aliyunplayerbase.bean.AliyunSts;
import com.aliyun.svideo.common.okhttp.AlivcOkHttpClient;

import java.io.IOException;

import okhttp3.Request;

public class GetAuthInformation {
    public interface OnGetStsInfoListener { void onGetStsError(String msg); void onGetStsSuccess(AliyunSts.StsBean bean); }
    public interface OnGetMpsInfoListener { void onGetMpsError(String msg); void onGetMpsSuccess(AliyunMps.MpsBean bean); }
    public interface OnGetPlayAuthInfoListener { void onGetPlayAuthError(String msg); void onGetPlayAuthSuccess(AliyunPlayAuth.PlayAuthBean bean); }

    private interface Answer<T> { void error(String msg); void success(T bean); }

    private <T> void fetch(String url, Class<T> type, Answer<T> answer) {
        AlivcOkHttpClient.getInstance().get(url, new AlivcOkHttpClient.HttpCallBack() {
            @Override
            public void onError(Request request, IOException e) { answer.error(e.getMessage() == null ? "request failed" : e.getMessage()); }

            @Override
            public void onSuccess(Request request, String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    if (json != null && json.getBooleanValue("result") && json.getJSONObject("data") != null) {
                        answer.success(json.getJSONObject("data").toJavaObject(type));
                    } else {
                        answer.error(json == null || json.getString("message") == null ? "bad answer" : json.getString("message"));
                    }
                } catch (RuntimeException e) {
                    answer.error("bad answer: " + e.getMessage());
                }
            }
        });
    }

    public void getVideoPlayStsInfo(OnGetStsInfoListener l) { sts(ServiceCommon.GET_VIDEO_PLAY_STS, l); }

    public void getVideoPlayLiveStsInfo(OnGetStsInfoListener l) { sts(ServiceCommon.GET_VIDEO_PLAY_LIVE_STS, l); }

    private void sts(String url, OnGetStsInfoListener l) {
        fetch(url, AliyunSts.StsBean.class, new Answer<AliyunSts.StsBean>() {
            public void error(String msg) { l.onGetStsError(msg); }
            public void success(AliyunSts.StsBean bean) { l.onGetStsSuccess(bean); }
        });
    }

    public void getVideoPlayMpsInfo(OnGetMpsInfoListener l) {
        fetch(ServiceCommon.GET_VIDEO_PLAY_MPS, AliyunMps.MpsBean.class, new Answer<AliyunMps.MpsBean>() {
            public void error(String msg) { l.onGetMpsError(msg); }
            public void success(AliyunMps.MpsBean bean) { l.onGetMpsSuccess(bean); }
        });
    }

    public void getVideoPlayAuthInfo(OnGetPlayAuthInfoListener l) {
        fetch(ServiceCommon.GET_VIDEO_PLAY_AUTH, AliyunPlayAuth.PlayAuthBean.class, new Answer<AliyunPlayAuth.PlayAuthBean>() {
            public void error(String msg) { l.onGetPlayAuthError(msg); }
            public void success(AliyunPlayAuth.PlayAuthBean bean) { l.onGetPlayAuthSuccess(bean); }
        });
    }
}
