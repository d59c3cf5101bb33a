/*
 * Publishes a notification on HTTP POST, passing the id and payload request parameters unchanged
 * to the service client context's notification manager. Any Throwable is rethrown as a
 * ServletException naming the id, so the container writes the error response. On success no status
 * or body is set here.
 */
package io.macaw.service.sidecar.impl.http.servlet;

import com.cfx.service.client.api.ServiceClientContext;

import io.macaw.service.sidecar.impl.ServiceInstanceContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationSenderServlet extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(NotificationSenderServlet.class);

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException
    {
        String notificationId = req.getParameter("notification-id");
        String notificationPayload = req.getParameter("notification-payload");

        try
        {
            logger.trace("Publishing notification id: " + notificationId + " and payload: " + notificationPayload);
            ServiceClientContext serviceClientContext = ServiceInstanceContext.INSTANCE.requireServiceClientContext();
            // Missing parameters reach publish as null, because nothing checks them first.
            serviceClientContext.getNotificationManager().publish(notificationId, notificationPayload);
        }
        catch (Throwable e)
        {
            throw new ServletException("Could not publish notification for type: " + notificationId, e);
        }
    }
}
