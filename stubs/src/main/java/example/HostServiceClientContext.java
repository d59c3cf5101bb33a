package example;

import com.cfx.service.api.Service;
import com.cfx.service.api.notification.Notification;
import com.cfx.service.api.notification.NotificationIdentifier;
import com.cfx.service.client.api.JSONMethodDescriptor;
import com.cfx.service.client.api.NotificationManager;
import com.cfx.service.client.api.ServiceClientContext;
import com.cfx.service.client.api.ServiceLocator;
import com.cfx.service.client.api.Session;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hosting platform's client context, as the example host hands it to one of its
 * services: it calls the host's services by reflection and hands notifications to all of them.
 */
public class HostServiceClientContext implements ServiceClientContext {

    private static final Gson GSON = new Gson();

    /**
     * The host's services by namespace, name and version.
     */
    private final Map<List<String>, Service> services;

    /**
     * Namespace, name and version of the service this context is handed to.
     */
    private final List<String> owner;

    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public HostServiceClientContext(Map<List<String>, Service> services, List<String> owner) {
        this.services = services;
        this.owner = owner;
    }

    /**
     * Null: outside a call there is no caller's session.
     */
    @Override
    public Session getInvocationContextSession() {
        return null;
    }

    @Override
    public Session loginAsDaemonUser() {
        Session session = new Session() {
            @Override
            public void logout() {
                sessions.remove(this);
            }
        };
        sessions.add(session);
        return session;
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return (session, namespace, name, versionSelector) -> {
            if (!sessions.contains(session)) {
                throw new IllegalStateException("Not logged in");
            }
            String version = versionSelector.select(services.keySet().stream()
                    .filter(key -> key.get(0).equals(namespace) && key.get(1).equals(name))
                    .map(key -> key.get(2)).toList());
            if (version == null) {
                throw new IllegalArgumentException("No such version of service " + namespace + "/" + name);
            }
            Service service = services.get(List.of(namespace, name, version));
            return (method, descriptor) -> invoke(service, method, descriptor);
        };
    }

    /**
     * Calls the public method of that name whose parameter type names are the descriptor's types,
     * each value read as JSON into its parameter's type.
     */
    private static Object invoke(Service service, String method, JSONMethodDescriptor descriptor) throws Exception {
        for (Method candidate : service.getClass().getMethods()) {
            Class<?>[] types = candidate.getParameterTypes();
            if (candidate.getName().equals(method)
                    && Arrays.equals(Arrays.stream(types).map(Class::getName).toArray(), descriptor.types())) {
                Object[] arguments = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    arguments[i] = GSON.fromJson(descriptor.values()[i], types[i]);
                }
                return candidate.invoke(service, arguments);
            }
        }
        throw new NoSuchMethodException(method + Arrays.toString(descriptor.types()));
    }

    @Override
    public NotificationManager getNotificationManager() {
        return (notificationId, payload) -> {
            Notification notification = new HostNotification(
                    new Identifier(notificationId, owner.get(0), owner.get(1), owner.get(2)), payload);
            services.values().forEach(service -> service.onNotification(notification));
        };
    }

    public record HostNotification(NotificationIdentifier getIdentifier, Object getContent) implements Notification {
    }

    public record Identifier(String getNotificationId, String getServiceNamespace, String getServiceName,
            String getServiceVersion) implements NotificationIdentifier {
    }
}
