/*
 * Joins basic and bearer HTTP credentials with a URI view of the URL and a recipe-source flag for
 * an artifact repository.
 */
package io.moderne.dx.config;

import java.net.URI;
import java.net.URL;

public interface ArtifactRepository extends BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    @Override
    URL getUrl();

    URI getUri();
    @Override
    String getUsername();

    @Override
    String getPassword();

    @Override
    String getBearerToken();
    @Override
    boolean isSkipSsl();

    boolean isRecipeSource();
}
