/*
 * Runs one DefaultServiceSidecar against the NativeServiceRecorder on localhost:9090 and checks
 * both directions: what the sidecar posts to the native service, and how its web app answers
 * requests. The sidecar, a RecordingService and one HttpClient are static and shared, and
 * initializeAndStart sets them up once. Tests read and set the recorder's static RECEIVED, REPLIES
 * and STATUSES maps, so a reply or status set by one test stays in force for later ones. The stop
 * test carries Order(Integer.MAX_VALUE), above the default order of unannotated methods, so it
 * runs last; after it the sidecar refuses calls and its web app port is closed.
 */
package io.macaw.service.sidecar.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cfx.service.api.Service;
import com.cfx.service.api.StartContext;
import com.cfx.service.api.StopContext;
import com.cfx.service.api.config.Configuration;
import com.cfx.service.api.notification.Notification;
import com.google.gson.Gson;

import example.ExampleHost;
import example.HostServiceClientContext.HostNotification;
import example.HostServiceClientContext.Identifier;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The sidecar as the platform hosts it: its calls to the native service, and the native service's
 * calls back through the sidecar's web app.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DefaultServiceSidecarTest {

    /**
     * Fallbacks for CONFIG: a key set only here, such as answer, is still found through
     * CONFIG.getProperty, and the initialize test expects it to reach the native service.
     */
    private static final Properties DEFAULTS = new Properties();

    private static final Properties CONFIG = new Properties(DEFAULTS);

    private static final DefaultServiceSidecar sidecar = new DefaultServiceSidecar();

    /**
     * Hosted in the same services map as the sidecar, so notifications published through the web
     * app reach it and the service servlet can call its nothing method.
     */
    private static final RecordingService recorder = new RecordingService();

    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Ends in a slash so servlet names can be appended directly.
     */
    private static String webApp;

    @BeforeAll
    static void initializeAndStart() throws Exception {
        // Started first so the native service is listening before initialize and start post to it;
        // a second call returns at once.
        NativeServiceRecorder.start();
        int port = WebClient.freePort();
        webApp = "http://localhost:" + port + "/macawservice-sidecar/";
        DEFAULTS.setProperty("answer", "42");
        CONFIG.setProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT, String.valueOf(port));
        // Shared by both hosted services, so each one's client context can find the other by
        // namespace, name and version.
        ConcurrentHashMap<List<String>, Service> services = new ConcurrentHashMap<>();
        ExampleHost.host(services, ExampleHost.SIDECAR, sidecar);
        ExampleHost.host(services, List.of("test", "recorder", "1"), recorder);
        // The configuration lambda hands over CONFIG itself, defaults included.
        sidecar.initialize(() -> CONFIG);
        sidecar.start(null);
    }

    @Test
    void initializePostsEveryConfigValueAsStringAndStartPostsStart() {
        // The recorder keeps only the last body per path, so this is the initialize post; both the
        // default key and the port arrive as JSON strings.
        JsonObject sent = json(NativeServiceRecorder.RECEIVED.get("/initialize"));
        assertEquals("42", sent.getString("answer"));
        assertEquals(CONFIG.getProperty(SidecarServiceConfigs.SIDECAR_HTTP_PORT),
                sent.getString(SidecarServiceConfigs.SIDECAR_HTTP_PORT));
        assertEquals("", NativeServiceRecorder.RECEIVED.get("/start"));
    }

    @Test
    void invokePostsParamsAndReturnsReplyOrFails() {
        // Trace: arguments 2, null and a"b are posted as a JSON params array with the quote
        // escaped; the recorder echoes the body by default, so the return value equals what was
        // posted.
        assertEquals("{\"params\" : [2,null,\"a\\\"b\"]}", sidecar.invoke("echo", 2, null, "a\"b"));
        assertEquals("{\"params\" : [2,null,\"a\\\"b\"]}", NativeServiceRecorder.RECEIVED.get("/echo"));
        assertThrows(IllegalArgumentException.class, () -> sidecar.invoke(" "));
        // From here on every post to /missing gets status 404, and the sidecar's failure message
        // is expected to contain it.
        NativeServiceRecorder.STATUSES.put("/missing", 404);
        RuntimeException failure = assertThrows(RuntimeException.class, () -> sidecar.invoke("missing"));
        assertTrue(failure.getMessage().contains("404"));
    }

    @Test
    void serviceCallAnswersWithResultAsJsonOr500WhenNullOrFailed() throws Exception {
        // Form fields name the target service and method; param-types holds Class names and
        // param-values holds JSON values, each list joined by commas, and the comma inside the
        // string "a,b" is expected not to split it.
        HttpResponse<String> echo = post("service", "service-namespace", "example", "service-name", "sidecar",
                "service-version", "1.0.0", "method", "invoke",
                "param-types", "java.lang.String,[Ljava.lang.Object;", "param-values", "\"echo\",[1,\"a,b\"]");
        assertEquals(200, echo.statusCode());
        // The 1 comes back as 1.0 because the host context reads Object[] values with Gson, which
        // turns untyped JSON numbers into doubles; the echoed reply is then written as a JSON
        // string.
        assertEquals(new Gson().toJson("{\"params\" : [1.0,\"a,b\"]}"), echo.body().trim());
        // No service example/none is hosted, so locating it fails and the servlet answers 500.
        assertEquals(500, post("service", "service-namespace", "example", "service-name", "none",
                "method", "invoke").statusCode());
        // RecordingService.nothing takes no parameters and returns null, and a null result is also
        // expected to give 500.
        HttpResponse<String> none = post("service", "service-namespace", "test", "service-name", "recorder",
                "method", "nothing");
        assertEquals(500, none.statusCode());
    }

    @Test
    void notificationsArePublishedAndOnlyStringsForwarded() throws Exception {
        // The publish goes through the sidecar's notification manager, which hands it to every
        // hosted service, so the recorder has it before the response returns and the sidecar
        // forwards it to the native service.
        assertEquals(200, post("notification", "notification-id", "n1", "notification-payload", "hello").statusCode());
        assertEquals("hello", recorder.notifications.get(0).getContent());
        // Removed so that the containsKey check below can only see a new forward.
        JsonObject sent = json(NativeServiceRecorder.RECEIVED.remove("/notification"));
        assertEquals("hello", sent.getString("content"));
        assertEquals("n1", sent.getJsonObject("notification-identifier").getString("id"));
        // Content 42 is an Integer, not a String, so it is expected not to be forwarded.
        sidecar.onNotification(new HostNotification(new Identifier("n2", "test", "recorder", "1"), 42));
        assertFalse(NativeServiceRecorder.RECEIVED.containsKey("/notification"));
    }

    @Test
    void healthAnswers200OnlyWhenNativeReplies200() throws Exception {
        HttpRequest head = HttpRequest.newBuilder(URI.create(webApp + "health"))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
        // The native reply body decides, not only its status: with status 200 and body 500 the
        // sidecar answers 417.
        NativeServiceRecorder.REPLIES.put("/health", "200");
        assertEquals(200, WebClient.send(client, head).statusCode());
        NativeServiceRecorder.REPLIES.put("/health", "500");
        assertEquals(417, WebClient.send(client, head).statusCode());
        NativeServiceRecorder.REPLIES.put("/health", "200");
        // Body 200 with status 503 also gives 417, so both must be 200; this status stays set for
        // /health afterwards.
        NativeServiceRecorder.STATUSES.put("/health", 503);
        assertEquals(417, WebClient.send(client, head).statusCode());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopPostsStopAndClosesAllEvenWhenItFails() throws Exception {
        // The native stop now fails with 500; stop is expected to throw, yet still shut down the
        // sidecar's calls and its web server.
        NativeServiceRecorder.STATUSES.put("/stop", 500);
        assertThrows(RuntimeException.class, () -> sidecar.stop(null));
        assertEquals("", NativeServiceRecorder.RECEIVED.get("/stop"));
        assertThrows(RuntimeException.class, () -> sidecar.invoke("echo"));
        // Sent without WebClient.send, which would retry a refused connection instead of letting
        // the ConnectException through.
        assertThrows(ConnectException.class, () -> client.send(HttpRequest.newBuilder(URI.create(webApp)).build(),
                HttpResponse.BodyHandlers.ofString()));
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /**
     * Pairs form entries as name, value; only values are URL-encoded, and an odd-length form makes
     * form[i + 1] throw.
     */
    private static HttpResponse<String> post(String servlet, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        // WebClient.send retries while the web app, which starts in the background, still refuses
        // connections.
        return WebClient.send(client, HttpRequest.newBuilder(URI.create(webApp + servlet))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /**
     * A service hosted beside the sidecar.
     */
    public static class RecordingService implements Service {

        /**
         * Copy-on-write so the test thread can read what a server thread added.
         */
        final List<Notification> notifications = new CopyOnWriteArrayList<>();

        @Override
        public void initialize(Configuration configuration) {
        }

        @Override
        public void start(StartContext context) {
        }

        @Override
        public void stop(StopContext context) {
        }

        @Override
        public void onNotification(Notification notification) {
            notifications.add(notification);
        }

        /**
         * Reached by reflection through the service servlet; returning null drives the 500 case.
         */
        public Object nothing() {
            return null;
        }
    }
}
