package io.macaw.service.sidecar.api;

import com.cfx.service.api.Service;

/**
 * A sidecar for a native service
 */
public interface ServiceSidecar extends Service {

    /**
     * Invokes a native service's API and returns the response as a String
     *
     * @param apiName    Name of a native service's API to invoke
     * @param parameters Parameters to be passed to the API being invoked
     * @return a response returned by the native service
     */
    String invoke(String apiName, Object... parameters);

}
