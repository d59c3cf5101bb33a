package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: publishes notifications to the hosted services.
 */
public interface NotificationManager {

    void publish(String notificationId, String payload);
}
