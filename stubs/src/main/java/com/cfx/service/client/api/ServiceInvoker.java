package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: calls a method of a located service.
 */
public interface ServiceInvoker {

    Object invoke(String method, JSONMethodDescriptor methodDescriptor) throws Exception;
}
