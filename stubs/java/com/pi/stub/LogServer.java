package com.pi.stub;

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
 * Stand-in for the remote log service (not served): takes the JSON batches PiLog posts,
 * {"__source__": ..., "__logs__": [entry, ...]}, on the loopback address and port of the given
 * URL, and prints one line per entry.
 */
public final class LogServer {

    private final HttpServer server;
    private final String path;

    private LogServer(HttpServer server, String path) {
        this.server = server;
        this.path = path;
    }

    public static LogServer start(String url) throws IOException {
        URI uri = URI.create(url);
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        LogServer logServer = new LogServer(server, path);
        server.createContext(path, logServer::handle);
        server.start();
        return logServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        if (!path.equals(exchange.getRequestURI().getPath())) {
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
