/*
 * Stand-in for the player demo's server, which can't be had: a small local HTTP server answering the
 * paths ServiceCommon names with fresh temporary keys and the asked video id (query "videoId", else
 * its first video), listing its videos, and resolving a vid to tracks whose media it serves itself.
 * Start it on this machine and point the system property aliyun.demo.server at url().
 */
package com.aliyun.player.aliyunplayerbase.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoServer {
    static final String[] DEFINITIONS = {"FD", "LD", "SD", "HD"};

    private final HttpServer server;
    private final List<String> videoIds;
    private final SecureRandom random = new SecureRandom();

    public DemoServer(String... videoIds) throws IOException {
        this.videoIds = Arrays.asList(videoIds);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/player/getVideoPlayStsInfo", ex -> answer(ex, sts()));
        server.createContext("/player/getLiveStsInfo", ex -> answer(ex, sts()));
        server.createContext("/player/getVideoPlayMpsInfo", ex -> answer(ex, sts().fluentPut("mediaId", videoId(ex))
                .fluentPut("authInfo", key(24)).fluentPut("hlsUriToken", key(16))
                .fluentPut("region", query(ex).getOrDefault("region", "cn-shanghai"))));
        server.createContext("/player/getVideoPlayAuth", ex -> answer(ex, new JSONObject()
                .fluentPut("playAuth", key(48)).fluentPut("videoId", videoId(ex))));
        server.createContext("/player/getVideoList", ex -> {
            JSONArray list = new JSONArray();
            for (String id : this.videoIds) list.add(new JSONObject().fluentPut("videoId", id).fluentPut("title", "Video " + id));
            answer(ex, new JSONObject().fluentPut("videoList", list));
        });
        server.createContext("/player/getVideoPlayInfo", this::playInfo);
        server.createContext("/media/", this::media);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private JSONObject sts() {
        return new JSONObject().fluentPut("accessKeyId", "STS." + key(16)).fluentPut("accessKeySecret", key(30))
                .fluentPut("securityToken", key(64)).fluentPut("expiration", Instant.now().plusSeconds(3600).toString());
    }

    private String key(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private String videoId(HttpExchange ex) {
        String asked = query(ex).get("videoId");
        return asked != null ? asked : videoIds.isEmpty() ? null : videoIds.get(0);
    }

    private void playInfo(HttpExchange ex) throws IOException {
        String vid = query(ex).get("vid");
        if (!videoIds.contains(vid)) {
            send(ex, 200, new JSONObject().fluentPut("result", false).fluentPut("message", "video not found: " + vid).toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < DEFINITIONS.length; i++) {
            tracks.add(new JSONObject().fluentPut("definition", DEFINITIONS[i]).fluentPut("format", "mp4")
                    .fluentPut("size", mediaSize(i)).fluentPut("url", url() + "/media/" + vid + "/" + DEFINITIONS[i] + ".mp4"));
        }
        answer(ex, new JSONObject().fluentPut("title", "Video " + vid).fluentPut("tracks", tracks));
    }

    private static int mediaSize(int definition) { return 4096 * (definition + 1); }

    private void media(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        int definition = parts.length == 4 ? Arrays.asList(DEFINITIONS).indexOf(parts[3].replace(".mp4", "")) : -1;
        if (definition < 0 || !videoIds.contains(parts[2])) {
            send(ex, 404, new byte[0]);
            return;
        }
        byte[] seed = (parts[2] + "/" + DEFINITIONS[definition] + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[mediaSize(definition)];
        for (int i = 0; i < body.length; i++) body[i] = seed[i % seed.length];
        send(ex, 200, body);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void answer(HttpExchange ex, JSONObject data) throws IOException {
        send(ex, 200, new JSONObject().fluentPut("result", true).fluentPut("data", data).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
