/*
 * Keeps a local copy of a remote Maven repository's index and uses it to list and download
 * artifacts whose classifier is "ast". The constructor prepares the local directory and builds a
 * Sisu/Guice injector that supplies the indexer and the index updater. It then opens an indexing
 * context on localRepository/.index. listAstArtifacts refreshes that index from the remote on each
 * subscription, then searches it and emits coordinate strings. downloadAstAsFileInternal parses
 * those same strings and resolves them through an Aether RepositorySystem into
 * localRepository/artifacts. Index fetches and downloads both go through HttpWagon instances from
 * buildWagon, which carry the configured credentials when both are present.
 */
package io.moderne.dx.artifacts.maven2;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.moderne.dx.artifacts.ArtifactRepository;
import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.artifacts.RepositoryTypeFinder;
import io.moderne.dx.config.MavenConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.search.Query;
import org.apache.maven.index.Indexer;
import org.apache.maven.index.IteratorSearchRequest;
import org.apache.maven.index.MAVEN;
import org.apache.maven.index.SearchType;
import org.apache.maven.index.context.IndexCreator;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.creator.MinimalArtifactInfoIndexCreator;
import org.apache.maven.index.updater.DefaultIndexUpdater;
import org.apache.maven.index.updater.IndexUpdateRequest;
import org.apache.maven.index.updater.IndexUpdateResult;
import org.apache.maven.index.updater.ResourceFetcher;
import org.apache.maven.index.updater.WagonHelper;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.wagon.WagonProvider;
import org.eclipse.aether.transport.wagon.WagonTransporterFactory;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.eclipse.sisu.space.DefaultClassFinder;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j
public class Maven extends ArtifactRepository {
    private final MavenConfiguration configuration;

    private final Path localRepository;
    private final Injector injector;
    private final IndexingContext context;
    private final Indexer indexer;
    /**
     * Shared by buildWagon, which may assign it, and updateIndex, which passes it to the index
     * fetcher. It is assigned nowhere else, so it stays null until credentials are configured and
     * is never reset.
     */
    private AuthenticationInfo auth;
    /**
     * This runs after super() but before the constructor body, while configuration is still null.
     * That works because the WagonProvider reads configuration only when a wagon is looked up
     * during a download, and by then the constructor has finished.
     */
    private final RepositorySystem repositorySystem = newRepositorySystem();

    public Maven(MavenConfiguration configuration,
                 Scheduler astDownloader,
                 RepositoryTypeFinder repositoryTypeFinder) {
        super(astDownloader, repositoryTypeFinder);
        this.configuration = configuration;
        this.localRepository = configuration.getLocalRepository();
        // An existing directory is accepted as is, and its index and artifacts subdirectories are
        // not checked. createDirectories also creates missing parents, so the first call creates
        // localRepository itself.
        if (Files.notExists(localRepository)) {
            try {
                Files.createDirectories(localRepository.resolve("index"));
                Files.createDirectories(localRepository.resolve("artifacts"));
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to create maven repository index " + localRepository, e);
            }
        }

        // Sisu scans this class loader for org.apache.maven.* components. The Indexer,
        // DefaultIndexUpdater and MinimalArtifactInfoIndexCreator used below all come from this
        // injector.
        this.injector = Guice.createInjector(
                new WireModule(
                        new SpaceModule(
                                new URLClassSpace(Maven.class.getClassLoader()),
                                new DefaultClassFinder("org.apache.maven.*")
                        )
                )
        );

        // These are JVM-wide system properties and are never cleared. They are set before this
        // instance builds any wagon, and they stay in effect for every other wagon in the same
        // JVM.
        if (configuration.isSkipSsl()) {
            System.setProperty("maven.wagon.http.ssl.insecure", "true");
            System.setProperty("maven.wagon.http.ssl.allowall", "true");
        }

        this.indexer = injector.getInstance(Indexer.class);

        // Only minimal artifact info is indexed. That covers the coordinates, classifier,
        // extension and last-modified time that the listing reads.
        List<IndexCreator> indexCreators =
                Collections.singletonList(injector.getInstance(MinimalArtifactInfoIndexCreator.class));

        try {
            // The arguments are the context id, repository id, repository dir, index dir and
            // repository URL, with no separate update URL. The context is searchable, and reclaim
            // is off, so an index already on disk is kept.
            this.context = indexer.createIndexingContext(
                    "moderne-context",
                    "moderne",
                    localRepository.toFile(),
                    localRepository.resolve(".index").toFile(),
                    configuration.getUrl().toString(),
                    null,
                    true,
                    false,
                    indexCreators);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public URL getUrl() {
        return configuration.getUrl();
    }

    @Override
    public URI getUri() {
        return configuration.getUri();
    }

    @Override
    public boolean isAstSource() {
        return configuration.isAstSource();
    }

    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime since) {
        // A repository that is not an AST source skips the index update and the search entirely.
        if (!configuration.isAstSource()) {
            return Flux.empty();
        }

        // The single dummy element moves the flatMapMany body onto a boundedElastic thread. The
        // blocking index update and search therefore run per subscription and off the subscriber's
        // thread, and nothing happens until subscription.
        return Mono.just(1)
                .publishOn(Schedulers.boundedElastic())
                .flatMapMany(indexed -> {
                    try {
                        // A failed update or a missing remote index gives an empty Flux rather
                        // than an error. Any other IOException becomes an error signal.
                        if (!updateIndex()) {
                            return Flux.empty();
                        }
                    } catch (IOException e) {
                        return Flux.error(e);
                    }

                    // Exact match on classifier "ast", and the filter below also requires the jar
                    // extension, so an "ast" artifact with any other extension is skipped.
                    Query query = indexer.constructQuery(MAVEN.CLASSIFIER, "ast", SearchType.EXACT);
                    IteratorSearchRequest request = new IteratorSearchRequest(query);
                    request.setArtifactInfoFilter((ctx, ai) -> ai.getFileExtension().equals("jar"));
                    request.setContexts(Collections.singletonList(context));
                    // Flux.using closes the search response on completion, error or cancellation,
                    // and rethrows a close failure unchecked. With since at time T, an artifact is
                    // kept only if it was modified strictly after T minus 24 hours. One modified
                    // 23 hours before T passes, and one modified exactly 24 hours before T is
                    // dropped; a null since keeps everything. Each location has the form
                    // group:artifact:jar:ast:version, for example "g:a:jar:ast:1.0".
                    return Flux.using(
                            () -> indexer.searchIterator(request),
                            response -> Flux.fromIterable(response.getResults())
                                    .filter(artifactInfo -> since == null || since.minusDays(1)
                                            .isBefore(Instant.ofEpochMilli(artifactInfo.getLastModified())
                                                    .atZone(ZoneOffset.UTC)))
                                    .map(artifactInfo -> new AstArtifact(
                                            configuration.getUri(),
                                            artifactInfo.getGroupId() + ":" + artifactInfo.getArtifactId() + ":jar:ast:" +
                                                    artifactInfo.getArtifactVersion(),
                                            artifactInfo.getLastModified())),
                            response -> {
                                try {
                                    response.close();
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            });
                });
    }

    // Return a file path to the downloaded ast artifact
    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        // Each call builds a fresh session and request, and the blocking resolution runs on
        // boundedElastic once the Mono is subscribed.
        return Mono.fromCallable(() -> {
            RepositorySystemSession session = newRepositorySystemSession(repositorySystem, localRepository);

            ArtifactRequest artifactRequest = new ArtifactRequest();

            RemoteRepository.Builder repositoryBuilder = new RemoteRepository.Builder("moderne-ast", "default",
                    configuration.getUrl().toString());
            // Credentials are attached only when both username and password are set. The wagon
            // obtained through newRepositorySystem gets them separately through buildWagon.
            if (configuration.getUsername() != null && configuration.getPassword() != null) {
                repositoryBuilder.setAuthentication(
                        new AuthenticationBuilder()
                                .addUsername(configuration.getUsername())
                                .addPassword(configuration.getPassword())
                                .build()
                );
            }

            artifactRequest.setRepositories(List.of(repositoryBuilder.build()));
            // DefaultArtifact reads the five-part location as
            // groupId:artifactId:extension:classifier:version. A string not in a form it accepts
            // throws IllegalArgumentException before any download starts.
            Artifact artifact = new DefaultArtifact(astArtifact.location());
            artifactRequest.setArtifact(artifact);
            try {
                artifact = repositorySystem.resolveArtifact(session, artifactRequest).getArtifact();
                // Resolution can succeed without a file, and that case is turned into a failure so
                // callers never receive a null path.
                if (artifact.getFile() == null) {
                    log.error("Resolution of artifact {} completed successfully, but there is no binary file" +
                            " associated with it.", astArtifact.location());
                    throw new IllegalArgumentException("Resolution of artifact " + astArtifact.location() +
                            " completed successfully, but there is no binary file associated with it.");
                } else {
                    // Keep only the resolved file in its directory
                    for (File sibling : Objects.requireNonNull(
                            Objects.requireNonNull(artifact.getFile().getParentFile()).listFiles())) {
                        // Siblings are compared with File equality and deleted one by one. Failed
                        // deletes are ignored, so leftovers never fail the download, while a null
                        // parent or failed listing throws NullPointerException.
                        if (!sibling.equals(artifact.getFile())) {
                            //noinspection ResultOfMethodCallIgnored
                            sibling.delete();
                        }
                    }
                    return artifact.getFile().toPath();
                }
            } catch (ArtifactResolutionException e) {
                // The failure is logged here and rethrown, so the returned Mono ends with this
                // exception.
                log.error("Failed to resolve artifact {}", astArtifact.location(), e);
                throw e;
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Returns false when the update is unsuccessful or the remote has no index. Any other
     * IOException propagates to the caller.
     */
    private boolean updateIndex() throws IOException {
        try {
            // Java evaluates arguments left to right, so buildWagon() has already set auth before
            // auth is read as the third argument.
            ResourceFetcher resourceFetcher = new WagonHelper.WagonFetcher(
                    buildWagon(), new LoggingTransferListener(), auth, null);
            IndexUpdateRequest updateRequest = new IndexUpdateRequest(context, resourceFetcher);
            // With neither option forced, the updater itself decides between an incremental and a
            // full update.
            updateRequest.setIncrementalOnly(false);
            updateRequest.setForceFullUpdate(false);
            IndexUpdateResult updateResult = injector.getInstance(DefaultIndexUpdater.class)
                    .fetchAndUpdateIndex(updateRequest);
            if (!updateResult.isSuccessful()) {
                log.error("Failed to update index for repository [{}] - [{}]", context.getId(),
                        context.getRepositoryUrl());
                return false;
            } else {
                if (updateResult.isFullUpdate()) {
                    log.info("Fully updated index for repository [{}] - [{}]",
                            context.getId(), context.getRepositoryUrl());
                } else {
                    log.info("Incrementally updated index for repository [{}] - [{}]",
                            context.getId(), context.getRepositoryUrl());
                }
                return true;
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException from the fetch is taken to mean the remote publishes no
            // index, and it is reported as an empty result rather than an error.
            log.warn("Maven repository {} has no index", configuration.getUrl());
            return false;
        }
    }

    /**
     * Each call returns a new wagon. Credentials are refreshed only when both username and
     * password are configured.
     */
    private HttpWagon buildWagon() {
        if (configuration.getUsername() != null && configuration.getPassword() != null) {
            auth = new AuthenticationInfo();
            auth.setUserName(configuration.getUsername());
            auth.setPassword(configuration.getPassword());
        }

        // The instance initializer runs inside the anonymous subclass, which is what lets it
        // assign the wagon's protected authenticationInfo field. It copies auth as it stands when
        // the wagon is built.
        return new HttpWagon() {
            {
                this.authenticationInfo = Maven.this.auth;
            }
        };
    }

    /**
     * Called from a field initializer before the constructor body runs. Every lookup returns a new
     * HttpWagon whatever scheme is requested, and release does nothing.
     */
    public RepositorySystem newRepositorySystem() {
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        locator.addService(TransporterFactory.class, WagonTransporterFactory.class);
        locator.setServices(WagonProvider.class, new WagonProvider() {
            @Override
            public Wagon lookup(String roleHint) {
                return buildWagon();
            }

            @Override
            public void release(Wagon wagon) {
            }
        });
        locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
        return locator.getService(RepositorySystem.class);
    }

    /**
     * Each call builds a fresh session whose local repository is the artifacts subdirectory, so
     * downloads land under localRepository/artifacts.
     */
    public static DefaultRepositorySystemSession newRepositorySystemSession(
            RepositorySystem system, Path localRepository) {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();

        LocalRepository localRepo = new LocalRepository(localRepository.resolve("artifacts").toFile());
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));

        return session;
    }
}
