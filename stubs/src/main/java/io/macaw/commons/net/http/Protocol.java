package io.macaw.commons.net.http;

/**
 * Stand-in for the HTTP client library: the protocols a client speaks.
 */
public enum Protocol {
    HTTP
}
