/*
 * Spring Boot binds properties under moderne.dx into this immutable, validated holder, where each
 * Artifactory and Maven entry carries the CanConnect constraint. Accessors fill gaps in optional
 * sections: sync timing falls back to ArtifactSync defaults, recipe-only mode is off without a
 * recipe section, and both repository kinds merge into one list.
 */
package io.moderne.dx.config;

import io.moderne.dx.validators.connectivity.CanConnect;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@Value
@ConfigurationProperties("moderne.dx")
public class DxConfiguration {
    List<@CanConnect ArtifactoryConfiguration> artifactory;
    List<@CanConnect MavenConfiguration> maven;

    String licenseKey;

    List<String> token;

    List<ScmConfiguration> scm;
    OrganizationConfiguration organization;

    /**
     * Artifact sync settings; defaults apply when absent.
     */
    ArtifactSync artifactSync;

    /**
     * Configuration options to set up file storage.
     */
    StorageConfig storage;

    RecipeConfig recipe;

    public Duration artifactSyncInterval() {
        return artifactSync == null ?
                ArtifactSync.DEFAULT_INTERVAL :
                artifactSync.interval();
    }

    public LocalDate getArtifactSyncSince() {
        return artifactSync == null ?
                ArtifactSync.DEFAULT_SINCE :
                artifactSync.since();
    }

    public boolean isUseOnlyConfigured() {
        if (recipe == null) {
            return false;
        }
        // Boolean.TRUE.equals makes an unset (null) useOnlyConfigured count as false.
        return Boolean.TRUE.equals(recipe.useOnlyConfigured());
    }

    /**
     * Maven entries come before Artifactory ones in the result; a null list is skipped, so with
     * neither configured the result is empty, never null.
     */
    public List<ArtifactRepository> artifactRepositories() {
        List<ArtifactRepository> repositories = new ArrayList<>();
        if (maven != null) {
            repositories.addAll(maven);
        }
        if (artifactory != null) {
            repositories.addAll(artifactory);
        }
        return repositories;
    }
}
