package io.moderne.dx.artifacts;

import io.micrometer.core.instrument.Timer;
import io.moderne.dx.artifacts.artifactory.Artifactory;
import io.moderne.dx.artifacts.maven.MavenAstSource;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;
import io.moderne.dx.config.DxConfiguration;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import static io.moderne.metrics.ReactorMetrics.recordMonoMetrics;

/**
 * Builds one LST artifact source per configured Maven repository and Artifactory, and records the
 * artifacts they list every artifact sync interval.
 */
@Slf4j
@Component
public class ArtifactIndexer {
    /**
     * A daemon thread, so that a start that fails after the sync has begun still ends the JVM.
     */
    private static final Scheduler ARTIFACT_SYNC = Schedulers.newBoundedElastic(1, 1, "artifact-sync", 60, true);

    private final List<AstArtifactSource> sources = new ArrayList<>();
    private final LstMetadataRepository lstMetadataRepository;
    private final DxConfiguration configuration;

    public ArtifactIndexer(DxConfiguration configuration,
                           LstMetadataRepository lstMetadataRepository,
                           RepositoryTypeFinder repositoryTypeFinder,
                           WebClient.Builder webClientBuilder) {
        this.configuration = configuration;
        this.lstMetadataRepository = lstMetadataRepository;
        Scheduler astDownloader = Schedulers.newBoundedElastic(4, 10_000, "ast-downloader");
        if (configuration.getMaven() != null) {
            configuration.getMaven().forEach(maven -> sources.add(new MavenAstSource(maven, astDownloader, repositoryTypeFinder)));
        }
        if (configuration.getArtifactory() != null) {
            configuration.getArtifactory().forEach(artifactory -> sources.add(new Artifactory(artifactory, astDownloader, repositoryTypeFinder, webClientBuilder)));
        }
    }

    @PostConstruct
    void startSync() {
        Flux.interval(Duration.ZERO, configuration.artifactSyncInterval())
                .onBackpressureDrop(tick -> log.debug("Artifact sync still running, skipping tick {}", tick))
                .concatMap(tick -> sync(), 0)
                .subscribeOn(ARTIFACT_SYNC)
                .subscribe();
    }

    /**
     * Lists each source's artifacts since the newest one recorded for it, reads each artifact's
     * scm.properties and records it. An artifact that fails is logged and skipped.
     */
    Mono<Void> sync() {
        return Flux.fromIterable(sources)
                .filter(AstArtifactSource::isAstSource)
                .concatMap(source -> source.listAstArtifacts(lstMetadataRepository.getLastLstTime(source.getUri()))
                        .concatMap(artifact -> source.describeAst(artifact)
                                .doOnNext(metadata -> lstMetadataRepository.recordArtifact(RepositoryArtifact.of(metadata, artifact)))
                                .onErrorResume(e -> {
                                    log.warn("Unable to index LST artifact {} from {}", artifact.coordinates(), source.getUri(), e);
                                    return Mono.empty();
                                }))
                        .onErrorResume(e -> {
                            log.warn("Unable to list LST artifacts of {}", source.getUri(), e);
                            return Mono.empty();
                        }))
                .then()
                .transform(recordMonoMetrics(Timer.start(), Timer.builder("moderne.dx.artifact.sync")));
    }

    /**
     * The artifacts that the sources list as modified since the given time (all without one).
     */
    public Flux<AstArtifact> findUpdatedSince(@Nullable ZonedDateTime since) {
        return Flux.fromIterable(sources).concatMap(source -> source.listAstArtifacts(since));
    }
}
