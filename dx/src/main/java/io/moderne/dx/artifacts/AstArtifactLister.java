/*
 * Contract for listing AST artifacts, optionally only newer ones, and for turning a flux of them
 * into metadata.
 */
package io.moderne.dx.artifacts;

import java.time.ZonedDateTime;
import java.util.function.Function;

import org.openrewrite.internal.lang.Nullable;

import reactor.core.publisher.Flux;

public interface AstArtifactLister {
    Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime newestSnapshot);

    Function<Flux<AstArtifact>, Flux<AstArtifactMetadata>> mapToDescriptions(boolean withWeight);
}
