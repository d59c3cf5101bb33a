package com.cfx.service.client.api;

import java.lang.module.ModuleDescriptor.Version;
import java.util.Collection;
import java.util.Comparator;

/**
 * Stand-in for the hosting platform's client API: picks which version of a service to call.
 */
public interface VersionSelector {

    /**
     * Returns the chosen one of the given versions, or null when none fits.
     */
    String select(Collection<String> versions);

    static VersionSelector latestVersionSelector() {
        return versions -> versions.stream().max(Comparator.comparing(Version::parse)).orElse(null);
    }

    static VersionSelector fixedVersionSelector(String version) {
        return versions -> versions.contains(version) ? version : null;
    }
}
