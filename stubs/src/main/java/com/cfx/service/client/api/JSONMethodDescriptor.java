package com.cfx.service.client.api;

/**
 * Stand-in for the hosting platform's client API: a method's parameter type names
 * ({@link Class#getName()}) and its argument values, each written as JSON.
 */
public record JSONMethodDescriptor(String[] types, String[] values) {
}
