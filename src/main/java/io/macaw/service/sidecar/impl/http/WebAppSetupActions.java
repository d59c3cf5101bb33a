package io.macaw.service.sidecar.impl.http;

import io.macaw.service.sidecar.impl.http.servlet.HealthCheckServlet;
import io.macaw.service.sidecar.impl.http.servlet.MacawServiceCallerServlet;
import io.macaw.service.sidecar.impl.http.servlet.NotificationSenderServlet;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Sets up a web app and the web app's servlet(s) on the {@link WebServer}
 */
public class WebAppSetupActions {

    private static final String DEFAULT_CONTEXT_PATH = "/macawservice-sidecar";

    private final String contextPath;

    public WebAppSetupActions() {
        this(null);
    }

    public WebAppSetupActions(String contextPath) {
        // Passing null, or using the no-arg constructor, selects the default path.
        this.contextPath = contextPath == null ? DEFAULT_CONTEXT_PATH : contextPath;
    }

    public void registerContext(WebServer webServer) {
        if (webServer == null) {
            throw new IllegalArgumentException("Web server cannot be null");
        }
        // setup a context at the configured context path
        ServletContextHandler webAppContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        webAppContext.setContextPath(this.contextPath);
        // The context is added to the server first and the servlets after. The handler list is
        // mutable, so this also works while the server is running.
        webServer.addHandler(webAppContext);
        // add macaw service caller servlet
        webAppContext.addServlet(new ServletHolder(new MacawServiceCallerServlet()),
                "/service/*");
        // add send notification to external system servlet
        webAppContext.addServlet(new ServletHolder(new NotificationSenderServlet()),
                "/notification/*");
        // add the health check of the native service
        webAppContext.addServlet(new ServletHolder(new HealthCheckServlet()), "/health/*");
    }
}
