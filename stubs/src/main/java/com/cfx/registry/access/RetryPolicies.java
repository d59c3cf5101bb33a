package com.cfx.registry.access;

import io.macaw.commons.net.http.RetryPolicy;

/**
 * Stand-in for the platform's registry access library: ready-made retry policies.
 */
public final class RetryPolicies {

    private RetryPolicies() {
    }

    /**
     * Waits initialMillis before the first retry, twice as long before each next one but never
     * more than maxMillis, and gives up after maxRetries retries.
     */
    public static RetryPolicy exponentialBackoff(long initialMillis, long maxMillis, int maxRetries) {
        return retriesDone -> retriesDone >= maxRetries ? -1
                : Math.min(maxMillis, initialMillis << Math.min(retriesDone, 30));
    }
}
