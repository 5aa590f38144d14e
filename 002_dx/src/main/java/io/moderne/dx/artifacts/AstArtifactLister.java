/*
 * Lists AST artifacts newer than an optional snapshot time and supplies a reusable transformation
 * that turns them into metadata, with or without weight.
 */
package io.moderne.dx.artifacts;

import java.time.ZonedDateTime;
import java.util.function.Function;

import org.openrewrite.internal.lang.Nullable;

import reactor.core.publisher.Flux;

public interface AstArtifactLister {
    Flux<AstArtifact2> listAstArtifacts(@Nullable ZonedDateTime newestSnapshot);

    Function<Flux<AstArtifact2>, Flux<AstArtifactMetadata>> mapToDescriptions(boolean withWeight);
}
