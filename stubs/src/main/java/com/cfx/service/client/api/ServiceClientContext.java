package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: what the platform injects into a hosted service
 * so that it can call other services and publish notifications.
 */
public interface ServiceClientContext {

    /**
     * The session of the call being served, or null outside a call.
     */
    Session getInvocationContextSession();

    Session loginAsDaemonUser() throws LoginException;

    ServiceLocator getServiceLocator();

    NotificationManager getNotificationManager();
}
