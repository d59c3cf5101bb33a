package com.cfx.service.api.notification;

/**
 * Stand-in for the hosting platform's service API: a notification handed to a hosted service.
 */
public interface Notification {

    NotificationIdentifier getIdentifier();

    Object getContent();
}
