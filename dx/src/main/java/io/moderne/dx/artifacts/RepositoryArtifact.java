package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * An LST artifact with the build it belongs to, as read from its scm.properties.
 */
@Value
public class RepositoryArtifact {
    RepositoryInput repositoryInput;
    String buildId;
    String changeset;
    @Nullable
    Long weight;
    String buildPluginName;
    String buildPluginVersion;
    AstArtifact artifact;

    public static RepositoryArtifact of(AstMetadata metadata, AstArtifact artifact) {
        return new RepositoryArtifact(metadata.input(), metadata.buildId(), metadata.change(), metadata.weight(),
                metadata.buildPluginName(), metadata.buildPluginVersion(), artifact);
    }
}
