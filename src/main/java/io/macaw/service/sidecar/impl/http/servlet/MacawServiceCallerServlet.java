package io.macaw.service.sidecar.impl.http.servlet;

import com.cfx.service.client.api.JSONMethodDescriptor;
import com.cfx.service.client.api.LoginException;
import com.cfx.service.client.api.ServiceClientContext;
import com.cfx.service.client.api.ServiceInvoker;
import com.cfx.service.client.api.Session;
import com.cfx.service.client.api.VersionSelector;
import com.google.gson.Gson;

import io.macaw.service.sidecar.impl.ServiceInstanceContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The inter-service caller servlet to be used by the sidecar to invoke operation of a Macaw Service.
 *
 *
 */
public class MacawServiceCallerServlet extends HttpServlet
{

    private static final Logger logger = LoggerFactory.getLogger(MacawServiceCallerServlet.class);

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException
    {

        // The name of the service.
        String svcName = req.getParameter("service-name");
        // The namespace of the service.
        String svcNamespace= req.getParameter("service-namespace");
        // The optional version of the service.
        String svcVersion = req.getParameter("service-version");
        // The operation method name  to be invoked in the service.
        String svcMethod = req.getParameter("method");
        // The param types of the operation to be invoked in the service.
        String argTypesStr = req.getParameter("param-types");
        // The actual values of the parameters.
        String argValuesStr = req.getParameter("param-values");

        // By default use latest version of the service.
        VersionSelector versionSelector = VersionSelector.latestVersionSelector();
        if(svcVersion != null) {
            //using specific version as it is given.
            versionSelector = VersionSelector.fixedVersionSelector(svcVersion);
        }

        boolean daemonSession = false;
        ServiceClientContext serviceClientContext = ServiceInstanceContext.INSTANCE.requireServiceClientContext();
        Session session = serviceClientContext.getInvocationContextSession();
        if (session == null) {
            try {
                // There is no session context to use so we're going to have to become a daemon user who can make
                // calls.
                session = serviceClientContext.loginAsDaemonUser();
                daemonSession = true;
            } catch (LoginException e) {
                logger.error("Unable to login as daemon user to get session for inter-service communication.", e);
            }
        }

        try {
            ServiceInvoker invoker = serviceClientContext.getServiceLocator()
                    .locateServiceInvoker(session, svcNamespace, svcName, versionSelector);
            String[] argTypes = new String[0];
            String[] args = new String[0];
            if (argTypesStr != null)
            {
                argTypes = argTypesStr.split(",");
                args = argValuesStr == null ? args : splitValues(argValuesStr);
            }
            logger.trace("Going to invoke rpc for namespace:" + svcNamespace + " & service name: " + svcName + " & version: " + (svcVersion==null? "*":svcVersion) + " & method: " + svcMethod + " with parameter-types: " + argTypesStr + " & parameter-values: "+argValuesStr);

            Object response = invoker.invoke(svcMethod, new JSONMethodDescriptor(argTypes, args));

            logger.trace("Got rpc response: " + (response == null ? "null" : new Gson().toJson(response)));

            resp.setStatus(HttpServletResponse.SC_OK);
            if (response != null) {
                resp.setContentType("application/json");
                try (PrintWriter writer = resp.getWriter()) {
                    writer.println(new Gson().toJson(response));
                }
            }
            else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        catch (Throwable e)
        {
            logger.error("Unable to invoke service.", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            if (daemonSession && session != null)
            {
                session.logout();
            }
        }
    }

    /**
     * Splits the parameter values at the commas that stand outside JSON strings, objects and lists.
     */
    private static String[] splitValues(String values)
    {
        List<String> split = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < values.length(); i++)
        {
            char c = values.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                split.add(values.substring(start, i));
                start = i + 1;
            }
        }
        split.add(values.substring(start));
        return split.toArray(new String[0]);
    }
}
