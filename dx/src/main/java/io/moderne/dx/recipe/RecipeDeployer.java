/*
 * Tracks recipe deployments for each group and artifact, and loads queued ones into the
 * marketplace in the background. At startup the marketplace's existing deployments seed the cache
 * as finished. deploy only adds a queued entry, and a poll every 250 ms hands each queued entry to
 * loadRecipe. loadRecipe tries the recipe-source repositories in configured order until one yields
 * the artifact, then marks the shared result finished or errored. The cache is the only shared
 * state, and a later deploy for the same pair replaces the earlier entry.
 */
package io.moderne.dx.recipe;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.netflix.graphql.dgs.exceptions.DgsEntityNotFoundException;

import io.moderne.cli.IdGenerator;
import io.moderne.cli.recipe.RecipeDeployment;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RecipeResolver;
import io.moderne.dx.SslSkipOptions;
import io.moderne.dx.config.ArtifactRepository;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.RecipeArtifact;
import io.moderne.dx.types.RecipeDeploymentResult;
import io.moderne.dx.types.RecipeDeploymentState;

import jakarta.annotation.PostConstruct;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Predicate;

import org.openrewrite.internal.lang.NonNull;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Service
public class RecipeDeployer {
    private static final Logger log = LoggerFactory.getLogger(RecipeDeployer.class);
    /**
     * One thread with up to 10,000 pending tasks, so queueing and loading steps scheduled here run
     * one at a time.
     */
    private static final Scheduler loadingScheduler = Schedulers.newBoundedElastic(1, 10_000, "recipe-loading");

    private final RecipeMarketplace marketplace;
    private final DxConfiguration config;
    /**
     * Keyed without version, so each group and artifact holds at most one run; the requested
     * version is kept inside the run.
     */
    private final Cache<@NonNull GroupArtifact, @NonNull RecipeDeploymentRun> deploymentCache = Caffeine.newBuilder()
            .recordStats()
            .build();

    public RecipeDeployer(final RecipeMarketplace marketplace, final DxConfiguration config) {
        this.marketplace = marketplace;
        this.config = config;
    }

    /**
     * Runs once after construction: it seeds the cache, then subscribes to a poll that repeats for
     * the life of the bean.
     */
    @PostConstruct
    void loadDeployments() {
        // Each existing deployment keeps its requested version, and its result starts FINISHED
        // with the converted resolved artifact.
        for (RecipeDeployment deployment : marketplace.listDeployments()) {
            ResolvedGroupArtifactVersion artifact = deployment.getArtifact();
            deploymentCache.put(
                    new GroupArtifact(artifact.getGroupId(), artifact.getArtifactId()),
                    new RecipeDeploymentRun(deployment.getRequestedVersion(),
                            new RecipeDeploymentResult(deployment.getId(), RecipeDeploymentState.FINISHED, null, RecipeConverter.toRecipeArtifact(artifact))));
        }

        // Start queues check
        Mono.just(1).repeat().delayUntil(i -> Mono.delay(Duration.ofMillis(250))).flatMap(i -> Flux.fromIterable(deploymentCache.asMap().values())
                        .map(RecipeDeploymentRun::result)
                        .filter(result -> result.getState() == RecipeDeploymentState.QUEUED)
                        .flatMap(result -> loadRecipe(new GroupArtifact(result.getArtifact().getGroupId(), result.getArtifact().getArtifactId()))
                                .onErrorResume(throwable -> {
                                    // Each load's failure is logged and dropped, so one failed load
                                    // ends neither the other loads nor the repeating poll.
                                    log.error("Error in loading recipe.", throwable);
                                    return Mono.empty();
                                })))
                .subscribe();
    }

    /**
     * Emits the live result objects, so a state seen here can still change as loadRecipe mutates
     * them.
     */
    public Flux<RecipeDeploymentResult> findDeployments(Predicate<RecipeDeploymentResult> filter) {
        return Flux.fromIterable(deploymentCache.asMap().values())
                .map(RecipeDeploymentRun::result)
                .filter(filter);
    }

    /**
     * Only queues the work; the poll performs the load. The run's version is the dated snapshot
     * when given, else version: ("1.0", null) requests "1.0". The returned artifact always carries
     * version.
     */
    public Mono<RecipeDeploymentResult> deploy(String groupId, String artifactId, String version, String datedSnapshotVersion) {
        return Mono.fromCallable(() -> {
            var result = new RecipeDeploymentResult(IdGenerator.randomId(), RecipeDeploymentState.QUEUED, null, new RecipeArtifact(groupId, artifactId, version, null, null, null));
            // Replaces any prior run for the pair; a load already running on the old run keeps
            // updating that old result object.
            deploymentCache.put(
                    new GroupArtifact(groupId, artifactId),
                    new RecipeDeploymentRun(datedSnapshotVersion == null ? version : datedSnapshotVersion, result));
            return result;
        }).subscribeOn(loadingScheduler);
    }

    /**
     * Fails with a not-found error when the pair has no cache entry.
     */
    private Mono<RecipeArtifact> loadRecipe(GroupArtifact groupArtifact) {
        var groupId = groupArtifact.getGroupId();
        var artifactId = groupArtifact.getArtifactId();
        var entry = deploymentCache.getIfPresent(groupArtifact);
        if (entry == null) {
            return Mono.error(new DgsEntityNotFoundException("Recipe deployment not found"));
        }
        var result = entry.result();
        // Set when the method is called rather than on subscription, so the next poll tick no
        // longer sees this entry as QUEUED and does not start it twice.
        result.setState(RecipeDeploymentState.LOADING);
        // concatMap keeps repositories in order and next stops at the first artifact: if
        // repository A yields null and B yields one, B's is used and later ones are never tried.
        return Flux.fromIterable(config.artifactRepositories())
                .filter(ArtifactRepository::isRecipeSource)
                .publishOn(loadingScheduler)
                .concatMap(repository -> Mono.justOrEmpty(tryLoadRecipe(marketplace, groupId, artifactId, entry.requestedVersion(), repository)))
                .next()
                .doOnNext(artifact -> {
                    result.setArtifact(artifact);
                    result.setState(RecipeDeploymentState.FINISHED);
                })
                .switchIfEmpty(Mono.error(new IllegalStateException("Recipe %s:%s not found".formatted(groupId, artifactId))))
                .doOnError(error -> {
                    // Covers both no repository yielding the artifact and an error thrown along
                    // the way; the message is stored before the state changes.
                    result.setStateMessage(error.getMessage());
                    result.setState(RecipeDeploymentState.ERROR);
                })
                .subscribeOn(loadingScheduler);
    }

    @Nullable
    static synchronized RecipeArtifact tryLoadRecipe(RecipeMarketplace marketplace, String groupId, String artifactId, String version, ArtifactRepository repository) {
        log.trace("Trying to load recipe [{}:{}] from: {}", groupId, artifactId, repository.getUri());
        var groupArtifactVersion = new GroupArtifactVersion(groupId, artifactId, version);
        // Output written by the resolver goes to /dev/null.
        try (var writer = new PrintWriter("/dev/null")) {
            // Removing any installed copy first means the lookup below finds only what this
            // attempt installed.
            marketplace.uninstall(groupArtifactVersion.getGroupId(), groupArtifactVersion.getArtifactId());
            // Basic credentials are username:password Base64-encoded with the platform's default
            // charset.
            var authorization = "Basic %s".formatted(Base64.getEncoder().encodeToString("%s:%s".formatted(repository.getUsername(), repository.getPassword()).getBytes()));
            marketplace.install(RecipeResolver.resolve(groupArtifactVersion, new io.moderne.cli.config.ArtifactRepository(repository.getUrl(), repository.isSkipSsl(), new MavenSettings.HttpHeader("Authorization", authorization)),
                            writer, new SslSkipOptions(repository.isSkipSsl()), marketplace, resolved -> {
                                log.trace("Recipe dependency resolved: {}:{}:{}[{}]@{}", resolved.getGroupId(), resolved.getArtifactId(), resolved.getVersion(), resolved.getDatedSnapshotVersion(), resolved.getRepository());
                            }), UUID.randomUUID().toString(),
                    marketplace.recipeIndexFile);
        } catch (Exception e) {
            // Every failure is logged and falls through to the lookup, which then returns null.
            if (e.getCause() instanceof MavenDownloadingException downloadException) {
                log.warn("Unable to install recipe: {} - {}", groupArtifactVersion, downloadException.getMessage(), downloadException);
            } else {
                log.warn("Unable to install recipe: {}", groupArtifactVersion, e);
            }
        }
        // Matches on group and artifact only, not version, and yields null when nothing is
        // installed for the pair.
        var artifact = marketplace.countByArtifact().keySet().stream()
                .filter(gav -> gav.getGroupId().equals(groupId) && gav.getArtifactId().equals(artifactId))
                .map(RecipeConverter::toRecipeArtifact)
                .findAny()
                .orElse(null);
        if (artifact == null) {
            log.trace("Recipe [{}:{}] not found in: {}", groupId, artifactId, repository.getUrl());
        } else {
            log.debug("Recipe [{}:{}:{}] successfully loaded from: {}", groupId, artifactId, artifact.getVersion(), repository.getUrl());
        }
        return artifact;
    }
}
