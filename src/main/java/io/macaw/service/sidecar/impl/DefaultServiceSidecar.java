/*
 * Bridges the platform service lifecycle to a native service that is reached over HTTP. Each
 * lifecycle step, API call and notification becomes a JSON POST through one shared HTTP client
 * aimed at localhost:9090. initialize must run first: it builds the client, publishes this
 * instance and the injected client context in ServiceInstanceContext, and starts the local web
 * server before posting the configuration to "/initialize". start and stop then post to "/start"
 * and "/stop", and stop also closes the client and the web server. Responses pass through
 * StringResponseHandler, which turns any status of 300 or more into an exception.
 */
package io.macaw.service.sidecar.impl;

import com.cfx.registry.access.RetryPolicies;
import com.cfx.service.api.ServiceException;
import com.cfx.service.api.StartContext;
import com.cfx.service.api.StopContext;
import com.cfx.service.api.config.Configuration;
import com.cfx.service.api.notification.Notification;
import com.cfx.service.api.notification.NotificationIdentifier;
import com.cfx.service.client.api.ServiceClientContext;

import io.macaw.commons.net.http.DefaultHttpClientContext;
import io.macaw.commons.net.http.HttpClient;
import io.macaw.commons.net.http.HttpClientBuilder;
import io.macaw.commons.net.http.Protocol;
import io.macaw.commons.net.http.RequestContext;
import io.macaw.commons.net.http.ResponseHandler;
import io.macaw.commons.net.http.RetryPolicy;
import io.macaw.commons.net.http.util.ResponseReader;
import io.macaw.service.sidecar.api.ServiceSidecar;
import io.macaw.service.sidecar.impl.http.WebAppSetupActions;
import io.macaw.service.sidecar.impl.http.WebServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link ServiceSidecar}.
 * <p>
 *
 * @see ServiceSidecar
 */
public class DefaultServiceSidecar implements ServiceSidecar {

    private static final Logger logger =
            LoggerFactory.getLogger(DefaultServiceSidecar.class);

    private static final long TEN_SECONDS = 10 * 1000L;

    /**
     * Installed in initialize as the default retry policy of the HTTP client.
     */
    private static final RetryPolicy DEFAULT_CONNECTION_RETRY_POLICY =
            RetryPolicies.exponentialBackoff(TEN_SECONDS, 3 * 60 * 1000L, 5);

    private static final String DEFAULT_SERVICE_WEBSERVER_HOST = "localhost";

    private static final int DEFAULT_SERVICE_WEBSERVER_PORT = 9090;

    private static final Protocol DEFAULT_SERVICE_WEBSERVER_PROTOCOL = Protocol.HTTP;

    /**
     * Set by createAndStartWebServer during initialize; it stays null if initialize fails before
     * that point, which is why stop checks it.
     */
    private WebServer webServer;

    /**
     * Built in initialize, so initialize must run before any method that reaches callService.
     */
    private HttpClient httpClient;

    /**
     * Injected by the container and handed to ServiceInstanceContext in initialize.
     */
    @Inject
    private ServiceClientContext serviceClientContext;

    @Override
    public void initialize(Configuration configuration)
            throws ServiceException {
        Properties configProperties = configuration.toProperties();
        DefaultHttpClientContext defaultHttpClientContext = new DefaultHttpClientContext(DEFAULT_SERVICE_WEBSERVER_HOST,
                DEFAULT_SERVICE_WEBSERVER_PORT, DEFAULT_SERVICE_WEBSERVER_PROTOCOL, configProperties);
        defaultHttpClientContext.setDefaultRetryPolicy(DEFAULT_CONNECTION_RETRY_POLICY);
        httpClient = HttpClientBuilder.initDefaultClient(defaultHttpClientContext);
        // Both references are published before the web server starts, so handlers served by it can
        // find them through ServiceInstanceContext.
        ServiceInstanceContext.INSTANCE.setServiceClientContext(serviceClientContext);
        ServiceInstanceContext.INSTANCE.setServiceSidecar(this);
        // started before the native service is initialized, so that it can call back from then on
        createAndStartWebServer(configProperties);

        // set up JSON for initialize api call to native service
        JsonObjectBuilder configPropertiesJsonBuilder = Json.createObjectBuilder();
        // Every property goes out as a JSON string, e.g. timeout=30 becomes {"timeout":"30"};
        // stringPropertyNames covers only String keys and values, defaults included.
        for (String configName : configProperties.stringPropertyNames()) {
            configPropertiesJsonBuilder.add(configName, configProperties.getProperty(configName));
        }

        // make http call to initialize the underlying native service
        callService("initialize", configPropertiesJsonBuilder.build().toString());
    }

    @Override
    public void start(StartContext context) throws ServiceException {
        // Posts a null body to "/start" and fails with a RuntimeException unless the native
        // service answers with a status below 300.
        callService("start", null);
    }

    @Override
    public void stop(StopContext context) throws ServiceException {
        // The finally block releases the client and the web server even when the stop call fails;
        // the client is closed first, and each failure is only logged at debug level so the other
        // release still runs.
        try {
            // make http call to stop the underlying native service
            callService("stop", null);
        } finally {
            if (this.httpClient != null) {
                try {
                    this.httpClient.close();
                } catch (Exception e) {
                    logger.debug("Ignoring exception that occurred while closing HTTP client", e);
                }
            }
            if (this.webServer != null) {
                try {
                    this.webServer.stop();
                } catch (Exception ignore) {
                    logger.debug("Ignoring exception that occurred while stopping web server", ignore);
                }
            }
        }
    }


    @Override
    public String invoke(String apiName, Object... params) {
        // A blank name is rejected, since callService would otherwise post to "/" or to a
        // whitespace path.
        if (apiName == null || apiName.trim().isEmpty()) {
            throw new IllegalArgumentException("API name cannot be null or empty string");
        }
        // Each argument is written with its toString() and commas between, a String as a quoted and
        // escaped JSON string. For example invoke("add", 2, null, "a") sends
        // {"params" : [2,null,"a"]}, and a null varargs array sends {"params" : []}.
        StringBuilder paramsBuilder = new StringBuilder("{\"params\" : [");

        // firstParam puts commas only between elements, so no leading or trailing comma is
        // written.
        if (params != null) {
            boolean firstParam = true;
            for (Object param : params) {
                if (firstParam) {
                    firstParam = false;
                } else {
                    paramsBuilder.append(",");
                }
                if (param == null) {
                    paramsBuilder.append((String) null);
                } else if (param instanceof String) {
                    paramsBuilder.append(Json.createValue((String) param));
                } else {
                    paramsBuilder.append(param);
                }
            }
        }
        paramsBuilder.append("]}");
        // Returns the response body as read by StringResponseHandler.
        return callService(apiName, paramsBuilder.toString());
    }

    @Override
    public void onNotification(Notification notification) {
        NotificationIdentifier notificationIdentifier = notification.getIdentifier();
        Object notificationContent = notification.getContent();
        // Only String content is forwarded; anything else, null included, is logged and dropped
        // without contacting the native service.
        if (!(notificationContent instanceof String)) {
            logger.warn("Notification " + notificationIdentifier + " content isn't of type JSON, ignoring the notification");
            return;
        }
        // Builds {"notification-identifier":{...},"content":"..."} with the content embedded as a
        // JSON string, so any quotes in it are escaped rather than parsed.
        JsonObjectBuilder notificationBuilder = Json.createObjectBuilder();

        // identifier
        notificationBuilder.add("notification-identifier", Json.createObjectBuilder()
                .add("id", notificationIdentifier.getNotificationId())
                .add("service-namespace", notificationIdentifier.getServiceNamespace())
                .add("service-name", notificationIdentifier.getServiceName())
                .add("service-version", notificationIdentifier.getServiceVersion()).build());

        // content
        notificationBuilder.add("content", (String) notificationContent);
        // make call to service
        callService("notification", notificationBuilder.build().toString(), false);
    }


    /**
     * The servlet context is registered before the server starts, so it is in place when
     * connections are accepted; start returns without waiting for the server to bind, which
     * happens on its own thread.
     */
    private void createAndStartWebServer(Properties configs) {
        this.webServer = new WebServer(configs);
        // register macaw service interaction stuff
        WebAppSetupActions webAppSetupActions = new WebAppSetupActions();
        webAppSetupActions.registerContext(this.webServer);
        // start the web server
        webServer.start();
    }

    protected String callService(String apiName, String input) {
        return callService(apiName, input, true);
    }

    /**
     * When isResponseExpected is false no handler is passed, the response is not read and null is
     * returned; onNotification uses this form.
     */
    protected String callService(String apiName, String input, boolean isResponseExpected) {
        final RequestContext reqInfo = new RequestContext() {
            @Override
            public RetryPolicy getRetryPolicy() {
                return null;
            }

            @Override
            public String getContentType() {
                return "application/json";
            }
        };
        // Normalizes the name into a path, e.g. "start" and "/start" both post to "/start".
        final String requestURI = apiName.startsWith("/") ? apiName : "/" + apiName;
        final StringResponseHandler responseHandler = isResponseExpected ? new StringResponseHandler(requestURI) : null;
        try {
            this.httpClient.post(reqInfo, requestURI, input, responseHandler);

        } catch (IOException ioe) {
            // IO failures surface as unchecked exceptions, not as ServiceException, to the
            // lifecycle methods and to invoke.
            throw new RuntimeException("Invocation on " + apiName + " failed", ioe);
        }
        // responseContent stays null if the handler was never called.
        return responseHandler == null ? null : responseHandler.responseContent;
    }

    /**
     * One instance per request: it stores a successful body in responseContent, which callService
     * reads after post returns.
     */
    private class StringResponseHandler implements ResponseHandler {

        private final String sourceRequestUri;

        // Will be set only when a successful response (status code < 300) is
        // passed to this response handler
        private String responseContent;

        StringResponseHandler(String sourceRequestUri) {
            this.sourceRequestUri = sourceRequestUri;
        }

        @Override
        public void handle(Response response, Map<String, List<String>> responseHeaders) throws IOException {
            // Any status of 300 or more, redirects included, fails the call with the code and
            // reason, and the body is left unread.
            if (response.getStatusCode() >= 300) {
                throw new RuntimeException("Invocation to " + this.sourceRequestUri + " failed with status code " +
                        response.getStatusCode() + " with reason '" + response.getReasonPhrase() + "'");
            }

            // read the output
            this.responseContent = ResponseReader.readAsString(response.getContent());
        }
    }
}
