package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: a logged in user's session.
 */
public interface Session {

    void logout();
}
