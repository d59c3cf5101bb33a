package io.macaw.service.sidecar.impl;

/**
 * Contains a set of configurations for the {@link ServiceSidecar}
 */
public interface SidecarServiceConfigs {

    /**
     * Config for specifying which protocols the web server will talk in. Valid values are either "http" and/or "https".
     * Multiple values can be specified as comma separated strings.
     */
    String SIDECAR_WEB_SERVER_PROTOCOLS = "io.macaw.service.sidecar.web.server.protocols";

    /**
     * Config for specifying host for the web server, for it to bind to, when using HTTP as the protocol
     */
    String SIDECAR_HTTP_HOST = "io.macaw.service.sidecar.http.host";

    /**
     * Config for specifying host for the web server, for it to bind to, when using HTTPS as the protocol
     */
    String SIDECAR_HTTPS_HOST = "io.macaw.service.sidecar.https.host";

    /**
     * Config for specifying port for the web server, for it to bind to, when using HTTP as the protocol
     */
    String SIDECAR_HTTP_PORT = "io.macaw.service.sidecar.http.port";

    /**
     * Config for specifying port for the web server, for it to bind to, when using HTTPS as the protocol
     */
    String SIDECAR_HTTPS_PORT = "io.macaw.service.sidecar.https.port";

    /**
     * Config for specifying the path to the keystore file to use when using HTTPS as the protocol
     */
    String SIDECAR_KEYSTORE_FILE = "io.macaw.service.sidecar.keystore.file";

    /**
     * Config for specifying the password for the keystore file to use when using HTTPS as the protocol
     */
    String SIDECAR_KEYSTORE_PASSWORD = "io.macaw.service.sidecar.keystore.password";

    /**
     * Config denoting whether the web server should be configured to use client certificate authentication
     */
    String SIDECAR_REQUIRE_CLIENT_CERT = "io.macaw.service.sidecar.client.cert.required";

    /**
     * Config for specifying the path to the truststore file to use when using HTTPS as the protocol
     * and when <code>io.macaw.service.sidecar.client.cert.required</code> config is set to true
     */
    String SIDECAR_TRUSTSTORE_FILE = "io.macaw.service.sidecar.truststore.file";

    /**
     * Config for specifying the password for truststore file to use when using HTTPS as the protocol
     * and when <code>io.macaw.service.sidecar.client.cert.required</code> config is set to true
     */
    String SIDECAR_TRUSTSTORE_PASSWORD = "io.macaw.service.sidecar.truststore.password";
}
