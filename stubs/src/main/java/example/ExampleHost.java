package example;

import com.cfx.service.api.Service;
import com.cfx.service.api.ServiceException;
import com.cfx.service.api.StartContext;
import com.cfx.service.api.StopContext;
import com.cfx.service.client.api.ServiceClientContext;
import com.google.inject.Guice;

import io.macaw.service.sidecar.impl.DefaultServiceSidecar;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hosting platform: an example host that runs the sidecar as the platform does.
 * It injects its client context, initializes and starts the sidecar with the properties file named
 * by the first argument, if any, and stops it when the JVM shuts down.
 */
public final class ExampleHost {

    /**
     * Namespace, name and version the sidecar is hosted under.
     */
    public static final List<String> SIDECAR = List.of("example", "sidecar", "1.0.0");

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        Properties configuration = new Properties();
        if (args.length > 0) {
            try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
                configuration.load(reader);
            }
        }
        DefaultServiceSidecar sidecar = host(new ConcurrentHashMap<>(), SIDECAR, new DefaultServiceSidecar());
        sidecar.initialize(() -> configuration);
        sidecar.start(new StartContext() {
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                sidecar.stop(new StopContext() {
                });
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }));
    }

    /**
     * Injects a client context into the service, as the platform does, and adds it to the services.
     */
    public static <T extends Service> T host(Map<List<String>, Service> services, List<String> coordinates, T service) {
        HostServiceClientContext context = new HostServiceClientContext(services, coordinates);
        Guice.createInjector(binder -> binder.bind(ServiceClientContext.class).toInstance(context)).injectMembers(service);
        services.put(coordinates, service);
        return service;
    }
}
