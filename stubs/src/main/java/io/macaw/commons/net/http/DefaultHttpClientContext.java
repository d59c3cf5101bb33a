package io.macaw.commons.net.http;

import java.util.Properties;

/**
 * Stand-in for the HTTP client library: where a client sends its requests, and how it retries.
 */
public class DefaultHttpClientContext {

    final String host;

    final int port;

    final Protocol protocol;

    RetryPolicy defaultRetryPolicy;

    /**
     * The properties tune the real library's client; this stand-in has nothing to tune.
     */
    public DefaultHttpClientContext(String host, int port, Protocol protocol, Properties properties) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    public void setDefaultRetryPolicy(RetryPolicy retryPolicy) {
        this.defaultRetryPolicy = retryPolicy;
    }
}
