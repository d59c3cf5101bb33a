/*
 * Tests WebServer on its own: HTTPS with client certificates, refusal to start without key or
 * trust stores, a protocol setting that opens no port, and handlers added and removed while it
 * runs. makeStores runs keytool once into a temporary directory, making a server key pair for
 * localhost, a client key pair, and a truststore holding only the client's certificate, all under
 * one password. Each test builds its own Properties around a port that WebClient.freePort found
 * free, and tlsClient builds HTTPS clients from the same stores the server is configured with.
 */
package io.macaw.service.sidecar.impl.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.service.sidecar.impl.SidecarServiceConfigs;
import io.macaw.service.sidecar.impl.WebClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {

    /**
     * Same password that keytool is given as -storepass, used to open both stores on the client
     * side.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    /**
     * Static so the BeforeAll method can fill it; shared by all tests.
     */
    @TempDir
    static Path stores;

    @BeforeAll
    static void makeStores() throws Exception {
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-keystore", "server.p12");
        keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-keystore", "client.p12");
        keytool("-exportcert", "-alias", "client", "-keystore", "client.p12", "-file", "client.cer");
        // The truststore holds only the client's certificate, so only a client presenting that key
        // pair is expected to be accepted; -noprompt skips keytool's confirmation.
        keytool("-importcert", "-noprompt", "-alias", "client", "-file", "client.cer", "-keystore", "trust.p12");
    }

    @Test
    void httpsRequiresClientCertificateFromTruststore() throws Exception {
        Properties configs = https();
        configs.setProperty(SidecarServiceConfigs.SIDECAR_KEYSTORE_FILE, stores.resolve("server.p12").toString());
        configs.setProperty(SidecarServiceConfigs.SIDECAR_REQUIRE_CLIENT_CERT, "true");
        configs.setProperty(SidecarServiceConfigs.SIDECAR_TRUSTSTORE_FILE, stores.resolve("trust.p12").toString());
        configs.setProperty(SidecarServiceConfigs.SIDECAR_TRUSTSTORE_PASSWORD, "secret");
        WebServer server = new WebServer(configs);
        server.addHandler(answering("ok"));
        server.start();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:"
                    + configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTPS_PORT) + "/")).build();
            // With the client key the handshake succeeds and the handler's text comes back.
            assertEquals("ok", WebClient.send(tlsClient(true), request).body());
            // Without a client key the request is expected to fail with an IOException.
            assertThrows(IOException.class, () -> WebClient.send(tlsClient(false), request));
        } finally {
            server.stop();
        }
    }

    @Test
    void startRefusesMissingStores() {
        Properties configs = https();
        // HTTPS is chosen but no keystore file is set, so start is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new WebServer(configs).start());
        configs.setProperty(SidecarServiceConfigs.SIDECAR_KEYSTORE_FILE, stores.resolve("missing.p12").toString());
        // The keystore path points to a file that does not exist.
        assertThrows(RuntimeException.class, () -> new WebServer(configs).start());
        configs.setProperty(SidecarServiceConfigs.SIDECAR_KEYSTORE_FILE, stores.resolve("server.p12").toString());
        configs.setProperty(SidecarServiceConfigs.SIDECAR_REQUIRE_CLIENT_CERT, "true");
        // Client certificates are required but no truststore file is set; the message must start
        // with Truststore.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new WebServer(configs).start());
        assertTrue(refused.getMessage().startsWith("Truststore"));
    }

    @Test
    void unknownProtocolOpensNoPort() throws Exception {
        Properties configs = new Properties();
        // With ftp as the protocol the test expects start to succeed and the handler to start, yet
        // no port to be bound.
        configs.setProperty(SidecarServiceConfigs.SIDECAR_WEB_SERVER_PROTOCOLS, "ftp");
        configs.setProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT, String.valueOf(WebClient.freePort()));
        WebServer server = new WebServer(configs);
        AbstractHandler handler = answering("ok");
        server.addHandler(handler);
        server.start();
        // Polls up to 50 times, 100 ms apart, since the handler may start after start returns.
        for (int tries = 0; !handler.isStarted() && tries < 50; tries++) {
            Thread.sleep(100);
        }
        assertTrue(handler.isStarted());
        int port = Integer.parseInt(configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT));
        // A refused connection on the configured HTTP port shows that no HTTP connector was
        // opened.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
        server.stop();
    }

    @Test
    void handlersChangeWhileRunning() throws Exception {
        // Removing a handler from a server that was never started is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new WebServer(null).removeHandler(answering("ok")));
        Properties configs = new Properties();
        configs.setProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT, String.valueOf(WebClient.freePort()));
        WebServer server = new WebServer(configs);
        server.start();
        String root = "http://localhost:" + configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT);
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest health = HttpRequest.newBuilder(URI.create(root + "/custom/health")).build();
        // Before the web app context is registered, /custom/health is not found.
        assertEquals(404, WebClient.send(client, health).statusCode());
        new WebAppSetupActions("/custom").registerContext(server);
        // Registering the web app under /custom on the running server makes the path answer; only
        // "not 404" is checked.
        assertNotEquals(404, WebClient.send(client, health).statusCode());
        AbstractHandler handler = answering("added");
        server.addHandler(handler);
        assertEquals("added", WebClient.send(client, HttpRequest.newBuilder(URI.create(root + "/other")).build()).body());
        server.removeHandler(handler);
        // After removal the same path falls back to 404.
        assertEquals(404, WebClient.send(client, HttpRequest.newBuilder(URI.create(root + "/other")).build()).statusCode());
        server.stop();
    }

    /**
     * Base HTTPS settings with a free port and a keystore password but no keystore file; each test
     * adds the rest.
     */
    private static Properties https() {
        Properties configs = new Properties();
        configs.setProperty(SidecarServiceConfigs.SIDECAR_WEB_SERVER_PROTOCOLS, "https");
        configs.setProperty(SidecarServiceConfigs.SIDECAR_HTTPS_PORT, String.valueOf(WebClient.freePort()));
        configs.setProperty(SidecarServiceConfigs.SIDECAR_KEYSTORE_PASSWORD, "secret");
        return configs;
    }

    /**
     * Writes the text and marks the request handled, so no later handler answers it.
     */
    private static AbstractHandler answering(String text) {
        return new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                response.getWriter().print(text);
                baseRequest.setHandled(true);
            }
        };
    }

    /**
     * Trusts the server by loading server.p12, whose certificate serves as trust material, and
     * forces HTTP/1.1.
     */
    private static HttpClient tlsClient(boolean withCertificate) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(stores.resolve("server.p12").toFile(), PASSWORD));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(stores.resolve("client.p12").toFile(), PASSWORD), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered in the handshake.
        context.init(withCertificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(context).build();
    }

    /**
     * Runs the keytool of the JDK in java.home inside the stores directory, with -storepass before
     * the given arguments; inheritIO puts its output in the test log, and a nonzero exit status
     * fails the test.
     */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-storepass", "secret"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(stores.toFile()).inheritIO().start().waitFor());
    }
}
