package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: finds a hosted service to call.
 */
public interface ServiceLocator {

    ServiceInvoker locateServiceInvoker(Session session, String namespace, String name,
            VersionSelector versionSelector);
}
