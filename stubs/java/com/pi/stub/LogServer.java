package com.pi.stub;

import com.pi.plugin.interfaces.constant.AdKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the remote log service and the ad back end (not served), on the loopback address
 * and port of the log URL. It takes the JSON batches PiLog posts,
 * {"__source__": ..., "__logs__": [entry, ...]}, and prints one line per entry; on the ad order
 * URL's path it answers an order that puts the cxx ad plug-in first for every ad type; on the ad
 * post URL's path it takes the first-start report.
 */
public final class LogServer {

    private static final String[] AD_TYPES =
            {AdKey.TYPE_SPLASH, AdKey.TYPE_INTERSTITIAL, AdKey.TYPE_REWARD, AdKey.TYPE_FULLSCREEN};

    private final HttpServer server;
    private final String path;
    private final String adOrderPath;
    private final String adPostPath;

    private LogServer(HttpServer server, String path, String adOrderPath, String adPostPath) {
        this.server = server;
        this.path = path;
        this.adOrderPath = adOrderPath;
        this.adPostPath = adPostPath;
    }

    public static LogServer start(String url, String adOrderUrl, String adPostUrl) throws IOException {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        LogServer logServer = new LogServer(server, path(uri), path(URI.create(adOrderUrl)),
                path(URI.create(adPostUrl)));
        server.createContext("/", logServer::handle);
        server.start();
        return logServer;
    }

    private static String path(URI uri) {
        return uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        String requested = exchange.getRequestURI().getPath();
        if (adOrderPath.equals(requested)) {
            StringBuilder order = new StringBuilder();
            for (String type : AD_TYPES) {
                order.append(order.length() == 0 ? "[" : ",")
                        .append("{\"adType\":\"").append(type).append("\",\"ads\":[\"")
                        .append(AdKey.PLATFORM_CXX).append("\"]}");
            }
            code = 200;
            answer = order.append("]").toString();
        } else if (adPostPath.equals(requested)) {
            System.out.println("[ad-server] first start " + exchange.getRequestURI().getQuery());
            code = 200;
            answer = "{\"ok\":true}";
        } else if (!path.equals(requested)) {
            code = 404;
            answer = "{\"ok\":false,\"error\":\"not found\"}";
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "{\"ok\":false,\"error\":\"POST only\"}";
        } else {
            try {
                JSONObject batch = new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String source = batch.getString("__source__");
                JSONArray logs = batch.getJSONArray("__logs__");
                for (int i = 0; i < logs.length(); i++) {
                    JSONObject entry = logs.getJSONObject(i);
                    System.out.println("[log-server] " + source + " " + entry.optString("level")
                            + " " + entry.optString("message"));
                }
                code = 200;
                answer = "{\"ok\":true}";
            } catch (JSONException e) {
                code = 400;
                answer = "{\"ok\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
