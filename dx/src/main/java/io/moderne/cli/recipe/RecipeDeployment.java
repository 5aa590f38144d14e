package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.List;

import lombok.Value;

import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

/**
 * A recipe artifact installed into the marketplace, as recorded in its index file.
 */
@Value
public class RecipeDeployment {
    String id;

    ResolvedGroupArtifactVersion artifact;

    /**
     * The version that was asked for, which may be a dated snapshot version.
     */
    String requestedVersion;

    /**
     * The recipe jar in the local artifact cache.
     */
    Path jar;

    /**
     * The jars of the runtime dependencies of the recipe jar.
     */
    List<Path> classpath;
}
