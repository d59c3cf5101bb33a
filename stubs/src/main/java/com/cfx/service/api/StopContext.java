package com.cfx.service.api;

/**
 * Stand-in for the hosting platform's service API: what the platform hands to a stopping service.
 */
public interface StopContext {
}
