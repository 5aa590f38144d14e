package io.moderne.cli.config;

import java.net.URL;

import lombok.Value;

import org.openrewrite.maven.MavenSettings;

/**
 * A Maven repository to resolve artifacts from, with the header sent on each request to it.
 */
@Value
public class ArtifactRepository {
    URL url;
    boolean skipSsl;
    MavenSettings.HttpHeader header;
}
