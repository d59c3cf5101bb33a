package example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a native service, which may be any program speaking HTTP on localhost:9090. It
 * prints each request's path and body, and answers /initialize, /start, /stop and /notification
 * with 200, /echo with the body it got, /health with "200", and any other path with 404.
 */
public final class NativeService {

    private NativeService() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(path + " " + body);
            String reply = switch (path) {
                case "/initialize", "/start", "/stop", "/notification" -> "";
                case "/echo" -> body;
                case "/health" -> "200";
                default -> null;
            };
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
