package io.macaw.service.sidecar.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' native service on localhost:9090: keeps the last body POSTed to each path, and
 * answers with the reply and status set for that path, by default 200 and the body it got.
 */
public final class NativeServiceRecorder {

    public static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();

    public static final Map<String, String> REPLIES = new ConcurrentHashMap<>();

    public static final Map<String, Integer> STATUSES = new ConcurrentHashMap<>();

    private static HttpServer server;

    private NativeServiceRecorder() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            RECEIVED.put(path, body);
            byte[] reply = REPLIES.getOrDefault(path, body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(STATUSES.getOrDefault(path, 200), reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
