/*
 * Gives an HTTP tool's URL, with SSL skipping and connectivity-check skipping both off by default.
 */
package io.moderne.dx.config;

import java.net.URL;

public interface HttpToolConfiguration {
    default boolean isSkipSsl() {
        return false;
    }

    default boolean isSkipValidateConnectivity() {
        return false;
    }

    URL getUrl();
}
