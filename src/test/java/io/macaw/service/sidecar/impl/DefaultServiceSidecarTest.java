package io.macaw.service.sidecar.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cfx.service.api.notification.Notification;
import com.cfx.service.api.notification.NotificationIdentifier;

import java.io.StringReader;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The sidecar's calls to its native service, as the platform makes them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DefaultServiceSidecarTest {

    private static final Properties DEFAULTS = new Properties();

    private static final Properties CONFIG = new Properties(DEFAULTS);

    private static final DefaultServiceSidecar sidecar = new DefaultServiceSidecar();

    @BeforeAll
    static void initializeAndStart() throws Exception {
        NativeServiceRecorder.start();
        DEFAULTS.setProperty("answer", "42");
        CONFIG.setProperty("greeting", "hello");
        sidecar.initialize(() -> CONFIG);
        sidecar.start(null);
    }

    @Test
    void initializePostsEveryConfigValueAsStringAndStartPostsStart() {
        JsonObject sent = Json.createReader(new StringReader(NativeServiceRecorder.RECEIVED.get("/initialize"))).readObject();
        assertEquals("hello", sent.getString("greeting"));
        assertEquals("42", sent.getString("answer"));
        assertEquals("", NativeServiceRecorder.RECEIVED.get("/start"));
    }

    @Test
    void invokePostsParamsAndReturnsReplyOrFails() {
        assertEquals("{\"params\" : [2,null]}", sidecar.invoke("echo", 2, null));
        assertEquals("{\"params\" : [2,null]}", NativeServiceRecorder.RECEIVED.get("/echo"));
        assertThrows(IllegalArgumentException.class, () -> sidecar.invoke(" "));
        NativeServiceRecorder.STATUSES.put("/missing", 404);
        RuntimeException failure = assertThrows(RuntimeException.class, () -> sidecar.invoke("missing"));
        assertTrue(failure.getMessage().contains("404"));
    }

    @Test
    void onlyStringNotificationsAreForwarded() {
        NativeServiceRecorder.RECEIVED.remove("/notification");
        sidecar.onNotification(notification(42));
        assertFalse(NativeServiceRecorder.RECEIVED.containsKey("/notification"));
        sidecar.onNotification(notification("hello"));
        JsonObject sent = Json.createReader(new StringReader(NativeServiceRecorder.RECEIVED.get("/notification"))).readObject();
        assertEquals("hello", sent.getString("content"));
        assertEquals("n1", sent.getJsonObject("notification-identifier").getString("id"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopPostsStopAndClosesClientEvenWhenItFails() {
        NativeServiceRecorder.STATUSES.put("/stop", 500);
        assertThrows(RuntimeException.class, () -> sidecar.stop(null));
        assertEquals("", NativeServiceRecorder.RECEIVED.get("/stop"));
        assertThrows(RuntimeException.class, () -> sidecar.invoke("echo"));
    }

    private static Notification notification(Object content) {
        return new Notification() {
            @Override
            public NotificationIdentifier getIdentifier() {
                return new NotificationIdentifier() {
                    public String getNotificationId() { return "n1"; }
                    public String getServiceNamespace() { return "ns"; }
                    public String getServiceName() { return "name"; }
                    public String getServiceVersion() { return "1"; }
                };
            }

            @Override
            public Object getContent() {
                return content;
            }
        };
    }
}
