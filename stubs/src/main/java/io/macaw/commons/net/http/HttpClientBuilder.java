package io.macaw.commons.net.http;

/**
 * Stand-in for the HTTP client library: makes clients.
 */
public final class HttpClientBuilder {

    private HttpClientBuilder() {
    }

    public static HttpClient initDefaultClient(DefaultHttpClientContext context) {
        return new HttpClient(context);
    }
}
