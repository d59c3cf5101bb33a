package io.macaw.commons.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HTTP client library: takes the reply to a request.
 */
public interface ResponseHandler {

    void handle(Response response, Map<String, List<String>> headers) throws IOException;

    interface Response {

        int getStatusCode();

        String getReasonPhrase();

        /**
         * The reply body, an error body included.
         */
        InputStream getContent() throws IOException;
    }
}
