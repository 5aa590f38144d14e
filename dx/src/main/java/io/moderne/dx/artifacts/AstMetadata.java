/*
 * Holds what describeAst reads from an artifact's scm.properties: repository input, clone URL,
 * change, build id (or change when absent), optional weight and build plugin details.
 */
package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

import org.jspecify.annotations.Nullable;

public record AstMetadata(RepositoryInput input,
                          @Nullable String cloneUrl,
                          String change,
                          String buildId,
                          Long weight,
                          String buildPluginName,
                          String buildPluginVersion) {
}
