package com.cfx.service.api.config;

import java.util.Properties;

/**
 * Stand-in for the hosting platform's service API: a hosted service's configuration.
 */
public interface Configuration {

    Properties toProperties();
}
