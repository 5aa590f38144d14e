/*
 * Serves the artifact diagnostics part of the GraphQL API. The artifactDiagnostics query checks
 * the bearer token against the configured tokens and returns an empty ArtifactDiagnostics object.
 * Its fields are then resolved by the other three fetchers, which read artifact updates from the
 * indexer and build records from the metadata repository. Both list fields page through a cached
 * flux via ExtendedRelayConnection, with one subscription for the total count and one for the
 * requested slice, and the blocking reads are moved onto Reactor's bounded elastic scheduler.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsData;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;
import com.netflix.graphql.dgs.exceptions.DgsBadRequestException;

import graphql.schema.DataFetchingEnvironment;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.ArtifactIndexer;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.graphql.ExtendedRelayConnection;
import io.moderne.dx.types.ArtifactDiagnostics;
import io.moderne.dx.types.AstArtifact;
import io.moderne.dx.types.RepositoryBuild;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@DgsComponent
@Slf4j
@RequiredArgsConstructor
public class ArtifactDataFetcher {
    private static final Pattern namePattern = Pattern.compile("^([A-Za-z0-9]+)+(\\.[A-Za-z0-9]+)*$");

    private final ArtifactIndexer indexer;
    private final LstMetadataRepository lstMetadataRepository;
    private final DxConfiguration config;

    @DgsQuery
    ArtifactDiagnostics artifactDiagnostics(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
                                            @RequestHeader(name = "Authorization", required = false) @Nullable String token) {
        // Every occurrence of "Bearer" is removed from the header value and the rest is trimmed,
        // so "Bearer abc" is compared as "abc". A missing header, or a value not in the configured
        // token collection, is rejected. When the fields below are reached through this query,
        // throwing here keeps them from resolving.
        if (token == null || !config.getToken().contains(token.replace("Bearer", "").trim())) {
            throw new DgsBadRequestException("Invalid token or unauthorized.");
        }

        // Returns an empty object; its fields are filled by the @DgsData methods whose parent type
        // is ArtifactDiagnostics.
        return ArtifactDiagnostics.newBuilder().build();
    }

    @DgsData(parentType = "ArtifactDiagnostics")
    Mono<ExtendedRelayConnection<AstArtifact>> listUpdates(@InputArgument @Nullable OffsetDateTime modifiedAfter,
                                                           @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
                                                           DataFetchingEnvironment dfe) {
        // A null modifiedAfter is passed on as null, and each artifact's last-modified epoch
        // milliseconds become a UTC timestamp. cache() lets the count and the page below share one
        // run of findUpdatedSince instead of querying the indexer twice.
        Flux<AstArtifact> updates = indexer.findUpdatedSince(modifiedAfter == null ? null : modifiedAfter.toZonedDateTime())
                .map(ast -> new AstArtifact.Builder()
                        .url(ast.uri().toString())
                        .location(ast.coordinates())
                        .timestamp(Instant.ofEpochMilli(ast.lastModified())
                                .atOffset(ZoneOffset.UTC))
                        .build())
                .cache();

        // The page is cut from the same cached sequence by offset and limit: offset 20 with limit
        // 10 yields items 21 to 30.
        return ExtendedRelayConnection
                .getConnection(dfe,
                        updates.count().map(Long::intValue),
                        offset -> updates
                                .skip(offset.getOffset())
                                .take(offset.getLimit()))
                .subscribeOn(Schedulers.boundedElastic());
    }

    @DgsData(parentType = "ArtifactDiagnostics")
    Mono<Long> repositoryCount() {
        // fromCallable defers countBuilds until subscription, and subscribeOn runs it on the
        // bounded elastic pool so the blocking call stays off the calling thread.
        return Mono.fromCallable(lstMetadataRepository::countBuilds)
                .subscribeOn(Schedulers.boundedElastic());
    }

    @DgsData(parentType = "ArtifactDiagnostics")
    Mono<ExtendedRelayConnection<RepositoryBuild>> ingestedRepositories(@InputArgument @Nullable RepositoryInput repositoryFilter,
                                                                        @Nullable OffsetDateTime olderThan,
                                                                        DataFetchingEnvironment dfe) {
        // defer postpones findAllBuilds until subscription. A build is kept only if its repository
        // equals the filter exactly and, when olderThan is given, its ingestion time is strictly
        // before it; a null argument turns its filter off.
        var builds = Flux.defer(() -> Flux.fromIterable(lstMetadataRepository.findAllBuilds()))
                .filter(r -> repositoryFilter == null || r.repository().equals(repositoryFilter))
                .filter(r -> olderThan == null || Instant.ofEpochMilli(r.ingested()).atOffset(ZoneOffset.UTC).isBefore(olderThan))
                .cache();
        // Builds are mapped to GraphQL RepositoryBuild objects, artifacts and UTC timestamps
        // included, before skip and take select the page; the count runs on the cached builds
        // without mapping.
        return Mono.defer(() -> ExtendedRelayConnection
                .getConnection(dfe,
                        builds.count().map(Long::intValue),
                        offset -> builds
                                .map(r -> new RepositoryBuild.Builder()
                                        .origin(r.repository().getOrigin())
                                        .path(r.repository().getPath())
                                        .branch(r.repository().getBranch())
                                        .buildId(r.buildId())
                                        .weight(r.weight())
                                        .buildPluginName(r.buildPluginName())
                                        .buildPluginVersion(r.buildPluginVersion())
                                        .changeset(r.changeset())
                                        .ingested(Instant.ofEpochMilli(r.ingested()).atOffset(ZoneOffset.UTC))
                                        .asts(r.asts().stream()
                                                .map(ast -> new AstArtifact.Builder()
                                                        .url(ast.uri().toString())
                                                        .location(ast.coordinates())
                                                        .timestamp(Instant.ofEpochMilli(ast.lastModified())
                                                                .atOffset(ZoneOffset.UTC))
                                                        .build())
                                                .collect(Collectors.toList()))
                                        .build()
                                )
                                .skip(offset.getOffset())
                                .take(offset.getLimit())))
                .subscribeOn(Schedulers.boundedElastic());
    }
}
