/*
 * Answers HTTP HEAD health probes by asking the sidecar's native service for its "health" result
 * and turning that reply into a status code. A reply of exactly "200" gives status 200 with a
 * fixed plain-text body. Any other reply gives 417 with the reply itself as the body. A failed
 * call gives a bare 417.
 */
package io.macaw.service.sidecar.impl.http.servlet;

import io.macaw.service.sidecar.impl.ServiceInstanceContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HealthCheckServlet extends HttpServlet
{
    /**
     * Compared by exact string equality, so a reply such as " 200" counts as unhealthy.
     */
    private static final String OK_RESPONSE_STRING = "200";
    private static final String CONTENT_TYPE = "text/plain";
    private static final String CONTENT  = "hale_n_hearty";
    private static final String CACHE_CONTROL = "Cache-Control";
    /**
     * Set on both outcomes so that no cache returns an old health answer.
     */
    private static final String NO_CACHE = "must-revalidate,no-cache,no-store";


    protected void doHead(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // the native service's reply to health, which stays null when the call fails
        String output = null;
        try
        {
            output = ServiceInstanceContext.INSTANCE.requireServiceSidecar().invoke("health");
        }
        catch (RuntimeException e)
        {
            // not healthy
        }
        // The null test comes first so that equals never runs on the reply of a failed call.
        if ((output != null) && output.equals(OK_RESPONSE_STRING) )
        {
            //Health Check: All OK
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setHeader(CACHE_CONTROL, NO_CACHE);
            resp.setContentType(CONTENT_TYPE);
            try (PrintWriter writer = resp.getWriter())
            {
                writer.println(CONTENT);
            }
        }
        else
        {
            //Health Check: not OK
            resp.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
            resp.setHeader(CACHE_CONTROL, NO_CACHE);
            //if output is not set, just return a 417
            if (output != null)
            {
                resp.setContentType(CONTENT_TYPE);
                try (PrintWriter writer = resp.getWriter())
                {
                  writer.println(output);
                }
            }
        }
    }
}
