package com.cfx.service.api;

/**
 * Stand-in for the hosting platform's service API: a failure of a service's life cycle call.
 */
public class ServiceException extends Exception {
}
