/*
 * Holds a process-wide singleton through which code outside DefaultServiceSidecar reaches the
 * running sidecar and its service client context. DefaultServiceSidecar.initialize fills both
 * package-private setters, and the public require methods throw IllegalStateException until that
 * has happened.
 */
package io.macaw.service.sidecar.impl;

import com.cfx.service.client.api.ServiceClientContext;

import io.macaw.service.sidecar.api.ServiceSidecar;

/**
 * A context that contains relevant info like access to the {@link ServiceClientContext}
 */
public class ServiceInstanceContext {

    public static final ServiceInstanceContext INSTANCE = new ServiceInstanceContext();

    /**
     * volatile, so a value set on the initializing thread is visible to request threads without
     * locking.
     */
    private volatile ServiceClientContext serviceClientContext;

    private volatile ServiceSidecar serviceSidecar;

    private ServiceInstanceContext() {
    }

    void setServiceClientContext(ServiceClientContext serviceClientContext) {
        this.serviceClientContext = serviceClientContext;
    }

    public ServiceClientContext requireServiceClientContext() throws IllegalStateException {
        // The field is read once, so the null check and the returned value come from the same
        // read.
        ServiceClientContext context = this.serviceClientContext;
        if (context == null) {
            throw new IllegalStateException("Service client context isn't available");
        }
        return context;
    }

    void setServiceSidecar(ServiceSidecar serviceSidecar) {
        this.serviceSidecar = serviceSidecar;
    }

    /**
     * Throws until setServiceSidecar has been given a non-null value.
     */
    public ServiceSidecar requireServiceSidecar() throws IllegalStateException {
        ServiceSidecar sidecar = this.serviceSidecar;
        if (sidecar == null) {
            throw new IllegalStateException("Service sidecar isn't available");
        }
        return sidecar;
    }
}
