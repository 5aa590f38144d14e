/*
 * Pairs an artifact with the repository input, clone URL, change, weight and build plugin name and
 * version that describe it.
 */
package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

public record AstArtifactInfo(RepositoryInput input,
                              String cloneUrl,
                              String change,
                              Long weight,
                              String buildPluginName,
                              String buildPluginVersion,
                              AstArtifact artifact) {
}
