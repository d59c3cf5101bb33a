package com.cfx.service.api;

/**
 * Stand-in for the hosting platform's service API: what the platform hands to a starting service.
 */
public interface StartContext {
}
