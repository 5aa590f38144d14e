/*
 * Supplies a bearer token; a non-null token counts as credentials and is sent as a "Bearer "
 * prefixed header value.
 */
package io.moderne.dx.config;

public interface BearerAuthHttpToolConfiguration {
    String getBearerToken();

    default boolean hasBearerAuthCredentials() {
        return getBearerToken() != null;
    }

    default String createBearerAuthHeader() {
        return "Bearer " + getBearerToken();
    }
}
