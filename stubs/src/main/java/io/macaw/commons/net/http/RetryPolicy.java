package io.macaw.commons.net.http;

/**
 * Stand-in for the HTTP client library: how long to wait before connecting again.
 */
public interface RetryPolicy {

    /**
     * Returns the milliseconds to wait before the next try, after the given number of retries, or
     * a negative number to give up.
     */
    long delayBeforeRetry(int retriesDone);
}
