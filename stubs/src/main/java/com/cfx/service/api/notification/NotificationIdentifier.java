package com.cfx.service.api.notification;

/**
 * Stand-in for the hosting platform's service API: a notification's id and the service that
 * published it.
 */
public interface NotificationIdentifier {

    String getNotificationId();

    String getServiceNamespace();

    String getServiceName();

    String getServiceVersion();
}
