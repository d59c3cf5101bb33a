package com.cfx.service.api;

import com.cfx.service.api.config.Configuration;
import com.cfx.service.api.notification.Notification;

/**
 * Stand-in for the hosting platform's service API: a service that the platform hosts.
 */
public interface Service {

    void initialize(Configuration configuration) throws ServiceException;

    void start(StartContext context) throws ServiceException;

    void stop(StopContext context) throws ServiceException;

    void onNotification(Notification notification);
}
