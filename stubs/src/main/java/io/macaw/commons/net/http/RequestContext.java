package io.macaw.commons.net.http;

/**
 * Stand-in for the HTTP client library: settings of one request.
 */
public interface RequestContext {

    /**
     * The request's retry policy, or null for the client's default one.
     */
    RetryPolicy getRetryPolicy();

    String getContentType();
}
