/*
 * Stand-in for the plug-in maker's licence server, which can't be had: a small local HTTP server that
 * refuses every request ("status": false) and names what it was asked. Start it on this machine and
 * point the system property mzvodplayer.auth.server at url().
 */
package com.dorbefen.licence;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = new JSONObject().fluentPut("status", false)
                    .fluentPut("msg", "no licence for " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query))
                    .toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
}
