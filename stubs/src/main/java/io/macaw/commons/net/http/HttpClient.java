package io.macaw.commons.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the HTTP client library: a client of one host, on the JDK's HttpURLConnection.
 */
public class HttpClient {

    private final DefaultHttpClientContext context;

    private volatile boolean closed;

    HttpClient(DefaultHttpClientContext context) {
        this.context = context;
    }

    /**
     * POSTs the body, if any, to the URI and hands the reply to the handler; without a handler the
     * reply is read and dropped. A refused connection is tried again as the retry policy says.
     */
    public void post(RequestContext request, String uri, String body, ResponseHandler handler) throws IOException {
        if (closed) {
            throw new IOException("HTTP client is closed");
        }
        URL url = new URL(context.protocol.name().toLowerCase(), context.host, context.port, uri);
        RetryPolicy retryPolicy = request.getRetryPolicy() != null ? request.getRetryPolicy() : context.defaultRetryPolicy;
        for (int retries = 0; ; retries++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", request.getContentType());
            connection.setDoOutput(body != null);
            try {
                connection.connect();
            } catch (ConnectException e) {
                long delay = retryPolicy == null ? -1 : retryPolicy.delayBeforeRetry(retries);
                if (delay < 0) {
                    throw e;
                }
                sleep(delay);
                continue;
            }
            exchange(connection, body, handler);
            return;
        }
    }

    private static void exchange(HttpURLConnection connection, String body, ResponseHandler handler) throws IOException {
        try {
            if (body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String reason = connection.getResponseMessage();
            ResponseHandler.Response response = new ResponseHandler.Response() {
                @Override
                public int getStatusCode() {
                    return status;
                }

                @Override
                public String getReasonPhrase() {
                    return reason;
                }

                @Override
                public InputStream getContent() throws IOException {
                    InputStream content = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    return content == null ? InputStream.nullInputStream() : content;
                }
            };
            if (handler == null) {
                response.getContent().readAllBytes();
            } else {
                handler.handle(response, connection.getHeaderFields());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting to retry");
        }
    }

    public void close() {
        closed = true;
    }
}
