package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: a refused login.
 */
public class LoginException extends Exception {
}
