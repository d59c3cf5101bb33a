package io.macaw.service.sidecar.impl.http;

import io.macaw.service.sidecar.impl.SidecarServiceConfigs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Jetty web server
 *
 */
public class WebServer {

    private static final Logger logger = LoggerFactory.getLogger(WebServer.class);

    /**
     * Different protocols supported by the web server
     */
    private enum Protocol {

        HTTP("http"),
        HTTPS("https");

        private final String val;

        Protocol(String protocol) {
            if (protocol == null) {
                throw new IllegalArgumentException("Protocol cannot be null");
            }
            this.val = protocol;
        }

        /**
         * Returns the {@link Protocol} whose name matches the passed <code>value</code>. Returns null
         * if there's no matching {@link Protocol} or if <code>value</code> is null.
         *
         * @param value String value representing the protocol name
         * @return the matching {@link Protocol} or null
         */
        static Protocol parseString(String value) {
            if (value == null) {
                return null;
            }
            for (Protocol protocol : Protocol.values()) {
                // Matching ignores case, so "HTTPS" and "https" both map to HTTPS.
                if (value.equalsIgnoreCase(protocol.val)) {
                    return protocol;
                }
            }
            return null;
        }

    }

    // Underlying jetty server
    private Server underlyingServer;

    // We use a mutable handler list
    private final HandlerCollection handlers = new MutableHandlerList();

    private final Properties configs = new Properties();

    private final Set<Protocol> enabledProtocols = new HashSet<>();

    public WebServer(Properties configs) {
        if (configs != null) {
            // Entries are copied, so later changes to the caller's Properties don't affect this
            // server. Values held only as defaults of that Properties object are not copied.
            this.configs.putAll(configs);
        }
        // Blank or unknown entries are skipped. For example "http, HTTPS" enables both protocols,
        // while "ftp" enables none, and start then adds no connector.
        String protocols = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_WEB_SERVER_PROTOCOLS, "http");
        // the protocol property can contain comma separated values
        for (String protocol : protocols.split(",")) {
            Protocol knownProtocol = Protocol.parseString(protocol.trim());
            if (knownProtocol != null) {
                this.enabledProtocols.add(knownProtocol);
            }
        }
    }

    public void start() {
        // Connectors are added before the server starts. A missing or invalid keystore, truststore
        // or port therefore throws here on the caller's thread.
        this.underlyingServer = createServer();
        // set the handler list on the server
        this.underlyingServer.setHandler(this.handlers);

        if (enabledProtocols.contains(Protocol.HTTP)) {
            setupHTTPConnector(this.underlyingServer);
        }
        if (enabledProtocols.contains(Protocol.HTTPS)) {
            setupHTTPSConnector(this.underlyingServer);
        }

        // use a separate thread to start and join
        Thread webServerStartAndJoinThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    underlyingServer.start();
                    underlyingServer.join();

                } catch (Exception e) {
                    logger.error("Unable to start web server", e);
                }

            }
        });
        webServerStartAndJoinThread.start();

    }

    public void stop() throws Exception {
        if (this.underlyingServer == null) {
            return;
        }
        // destroy the handlers before stopping the server
        try {
            // Handlers are destroyed before the server stops. A failure here is logged and does
            // not prevent the stop.
            this.handlers.destroy();
        } catch (Exception e) {
            logger.debug("Failed to destroy handlers during web server stop", e);
        }
        try {
            this.underlyingServer.stop();
        } finally {
            // The field is cleared even if stop throws. A second stop then returns early, and
            // removeHandler reports the server as not running.
            this.underlyingServer = null;
        }
        logger.info("Web server stopped");
    }

    public synchronized void addHandler(Handler handler) {
        if (handler == null) {
            return;
        }
        this.handlers.addHandler(handler);
        // The running handler list neither starts nor manages a handler added to it. Managed, as
        // those added before start are, it is stopped again by removeHandler and stop.
        if (this.handlers.isStarted() && !handler.isStarted()) {
            this.handlers.manage(handler);
            try {
                handler.start();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to start " + handler, e);
            }
        }
        logger.info("Registered " + handler + " with the web server");
    }

    public synchronized void removeHandler(Handler handler) {
        if (handler == null) {
            return;
        }
        // Unlike addHandler, removal is rejected while the server isn't running.
        if (this.underlyingServer == null) {
            throw new IllegalStateException("Web server is currently not running");
        }
        this.handlers.removeHandler(handler);
        logger.info("Unregistered " + handler + " from the web server");
    }

    private Server createServer() {
        QueuedThreadPool queuedThreadPool = new QueuedThreadPool();
        // Daemon pool threads don't keep the JVM alive on their own.
        queuedThreadPool.setDaemon(true);

        //  create the jetty server with the thread pool configured
        return new Server(queuedThreadPool);
    }

    private void setupHTTPConnector(Server server) {
        // setup HTTP
        ServerConnector httpConnector = new ServerConnector(server);
        String host = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTP_HOST, "localhost");
        httpConnector.setHost(host);
        // A non-numeric port value throws NumberFormatException from start().
        int port = Integer.parseInt(this.configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT, "9080"));
        httpConnector.setPort(port);
        server.addConnector(httpConnector);
        logger.info("HTTP connector setup at " + host + ":" + port);
    }

    private void setupHTTPSConnector(Server server) {
        // SSL HTTP connector
        String host = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTPS_HOST, "localhost");
        int port = Integer.parseInt(this.configs.getProperty(SidecarServiceConfigs.SIDECAR_HTTPS_PORT, "9443"));

        // HTTPS setup
        // get the keystore
        String keyStorePath = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_KEYSTORE_FILE);
        // HTTPS cannot start without a keystore. The path must name an existing regular file.
        if (keyStorePath == null || keyStorePath.trim().isEmpty()) {
            throw new IllegalStateException("Keystore file path hasn't been set. " +
                    "Please set " + SidecarServiceConfigs.SIDECAR_KEYSTORE_FILE + " to point to the keystore file");
        }
        if (!Files.isRegularFile(Paths.get(keyStorePath))) {
            throw new RuntimeException("Keystore file " + keyStorePath + " is either missing or isn't a regular file");
        }
        logger.debug("Server will use keystore file present at " + keyStorePath);
        // ssl factory
        SslContextFactory sslContextFactory = new SslContextFactory(keyStorePath);
        // get the keystore password
        String keystorePassword = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_KEYSTORE_PASSWORD);
        // set the keystore password
        sslContextFactory.setKeyStorePassword(keystorePassword);
        // get whether client auth is enabled
        boolean isClientCertAuthEnabled = Boolean.parseBoolean(this.configs.getProperty(SidecarServiceConfigs.SIDECAR_REQUIRE_CLIENT_CERT, "false"));
        // When this is true, clients must present a certificate, so a truststore file becomes
        // mandatory below.
        sslContextFactory.setNeedClientAuth(isClientCertAuthEnabled);
        // set trust store if client cert auth is enabled
        if (isClientCertAuthEnabled) {
            // get the truststore path
            String trustStorePath = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_TRUSTSTORE_FILE);
            if (trustStorePath == null || trustStorePath.trim().isEmpty()) {
                throw new RuntimeException("Truststore path, necessary for trusting client certificates, hasn't been configured");
            }
            if (!Files.isRegularFile(Paths.get(trustStorePath))) {
                throw new RuntimeException("Truststore file " + trustStorePath + " is either missing or isn't a regular file");
            }
            logger.debug("Server will use truststore file present at " + trustStorePath);
            sslContextFactory.setTrustStorePath(trustStorePath);
            // set trust store password
            String trustStorePassword = this.configs.getProperty(SidecarServiceConfigs.SIDECAR_TRUSTSTORE_PASSWORD);
            sslContextFactory.setTrustStorePassword(trustStorePassword);
        }
        // HTTPS configuration
        HttpConfiguration https = new HttpConfiguration();
        // Adds TLS details, such as the secure scheme, to each request handled over this
        // connector.
        https.addCustomizer(new SecureRequestCustomizer());

        // HTTPS connector
        ServerConnector sslHTTPS = new ServerConnector(server,
                new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"),
                new HttpConnectionFactory(https)});

        sslHTTPS.setHost(host);
        sslHTTPS.setPort(port);
        // add the SSL HTTP connector
        server.addConnector(sslHTTPS);
        logger.info("HTTPS connector setup at " + host + ":" + port);
    }

    /**
     * A {@link HandlerCollection} whose list of {@link Handler}s can be modified at runtime
     * even after the {@link #handle} method has been invoked
     */
    private static class MutableHandlerList extends HandlerCollection {

        private MutableHandlerList() {
            // true to mutableList
            super(true);
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // A snapshot of the handler array, so handlers added or removed during a request don't
            // affect this loop.
            Handler[] handlers = this.getHandlers();
            // Until the collection is started, or if it has no handlers, requests are left
            // unhandled.
            if (handlers == null || !isStarted()) {
                return;
            }

            // Handlers are tried in order until one marks the request handled. Later handlers are
            // then skipped.
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].handle(target, baseRequest, request, response);
                if (baseRequest.isHandled()) {
                    return;
                }
            }
        }
    }
}
