package io.macaw.commons.net.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the HTTP client library: reads reply bodies.
 */
public final class ResponseReader {

    private ResponseReader() {
    }

    public static String readAsString(InputStream content) throws IOException {
        try (InputStream in = content) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
