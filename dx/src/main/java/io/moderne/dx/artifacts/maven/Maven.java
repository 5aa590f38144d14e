/*
 * Lists and downloads AST artifacts held in a remote Maven repository, keeping a local index and
 * artifact cache under the configured local directory. The constructor prepares that directory,
 * builds a Guice injector that supplies Maven indexer components, and opens one indexing context
 * bound to the configured URL. listAstArtifacts refreshes that index through updateIndex and then
 * searches it for jars with the "ast" classifier. downloadAstAsFileInternal resolves one listed
 * coordinate through the Aether repository system into the local "artifacts" folder. Both run on
 * astDownloader and share the auth field, which buildWagon fills before each wagon is handed out.
 */
package io.moderne.dx.artifacts.maven;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.dx.artifacts.ArtifactRepository;
import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.config.MavenConfiguration;
import io.moderne.shaded.lucene.search.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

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
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Underlying implementation of finding and downloading Moderne AST artifacts from
 * an actual Maven repository.
 */
public class Maven extends ArtifactRepository {
    private final static Logger log = LoggerFactory.getLogger(Maven.class);
    private final MavenConfiguration configuration;
    private final Path localRepository;
    private final Injector injector;
    private final IndexingContext context;
    private final Indexer indexer;
    /**
     * Not final because buildWagon assigns it when both username and password are configured; it
     * stays null until then, and later calls without credentials leave any earlier value in place.
     */
    private AuthenticationInfo auth;
    /**
     * Built during field initialization, before the constructor assigns configuration; this works
     * because the wagon provider only calls buildWagon when a wagon is looked up during a
     * download.
     */
    private final RepositorySystem repositorySystem = newRepositorySystem();

    public Maven(MavenConfiguration configuration,
                 Scheduler scheduler) {
        super(scheduler);
        this.configuration = configuration;
        localRepository = configuration.getLocalRepository();

        // Directories are created only when the root is missing; thanks to short-circuiting,
        // "index" and "artifacts" are attempted only after the root mkdirs succeeds. If the root
        // already exists, nothing is created or checked.
        if (!localRepository.toFile().exists() &&
            !(localRepository.toFile().mkdirs() &&
              localRepository.resolve("index").toFile().mkdirs() &&
              localRepository.resolve("artifacts").toFile().mkdirs()
            )
        ) {
            throw new IllegalStateException("Unable to create moderne index on disk");
        }

        // The class space scans this class loader but only for org.apache.maven.* classes, which
        // is where the Indexer, index creator and DefaultIndexUpdater requested below come from.
        injector = Guice.createInjector(new WireModule(new SpaceModule(
                new URLClassSpace(Maven.class.getClassLoader()),
                new DefaultClassFinder("org.apache.maven.*")
        )));

        // These are JVM-wide system properties, so they affect every wagon in the process and must
        // be set before any wagon is created.
        if (configuration.isSkipSsl()) {
            System.setProperty("maven.wagon.http.ssl.insecure", "true");
            System.setProperty("maven.wagon.http.ssl.allowall", "true");
        }

        indexer = injector.getInstance(Indexer.class);

        // A single creator is used, and the search below relies on the fields it indexes, such as
        // classifier, file extension and last-modified time.
        List<IndexCreator> indexCreators =
                Collections.singletonList(injector.getInstance(MinimalArtifactInfoIndexCreator.class));

        try {
            // Arguments are context id, repository id, repository directory, index directory
            // (".index" under the local repository), repository URL, no separate update URL,
            // searchable, and no reclaim.
            context = indexer.createIndexingContext("moderne-context", "moderne",
                    localRepository.toFile(),
                    localRepository.resolve(".index").toFile(),
                    configuration.getUrl().toString(),
                    null, true, false, indexCreators);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each call builds a fresh session whose local repository is the "artifacts" subfolder, so
     * resolved files are cached there rather than in the user's default Maven repository.
     */
    public static DefaultRepositorySystemSession newRepositorySystemSession(RepositorySystem system, Path localRepository) {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();

        LocalRepository localRepo = new LocalRepository(localRepository.resolve("artifacts").toFile());
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));

        return session;
    }

    /**
     * Returns a new HttpWagon on every call; the instance initializer copies auth into the wagon's
     * protected authenticationInfo field, so auth must be set before the anonymous subclass is
     * constructed.
     */
    private HttpWagon buildWagon() {
        if (configuration.getUsername() != null && configuration.getPassword() != null) {
            auth = new AuthenticationInfo();
            auth.setUserName(configuration.getUsername());
            auth.setPassword(configuration.getPassword());
        }

        return new HttpWagon() {
            {
                authenticationInfo = auth;
            }
        };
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
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime newestAst) {
        return Flux
                // lazily defer work pulling the index and such until there is an active subscription to the returned Flux
                .defer(() -> {
                    try {
                        // A false result (failed update or index not found) yields an empty
                        // stream, while other IOExceptions become an error signal for the
                        // subscriber.
                        if (!updateIndex()) {
                            return Flux.empty();
                        }
                    } catch (IOException e) {
                        return Flux.error(e);
                    }

                    // The exact match on classifier "ast", combined with the filter that keeps
                    // only "jar" extensions, restricts results to AST jars.
                    Query query = indexer.constructQuery(
                            MAVEN.CLASSIFIER,
                            "ast",
                            SearchType.EXACT);

                    IteratorSearchRequest request = new IteratorSearchRequest(query);
                    request.setArtifactInfoFilter((ctx, ai) -> ai.getFileExtension().equals("jar"));
                    request.setContexts(Collections.singletonList(context));

                    // Flux.using opens a fresh search iterator for each subscription and closes it
                    // when the stream completes, errors or is cancelled; an IOException from close
                    // is rethrown unchecked.
                    return Flux.using(() -> indexer.searchIterator(request), response -> Flux.fromIterable(response.getResults())
                                    .filter(artifactInfo -> newestAst == null || newestAst.minusDays(1).isBefore(Instant.ofEpochMilli(artifactInfo.getLastModified()).atZone(ZoneOffset.UTC)))
                                    .map(artifactInfo -> new AstArtifact(
                                            configuration.getUri(),
                                            artifactInfo.getGroupId() + ":" + artifactInfo.getArtifactId() + ":jar:ast:" + artifactInfo.getArtifactVersion(),
                                            artifactInfo.getLastModified()
                                    )),
                            response -> {
                                try {
                                    response.close();
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            });
                }).subscribeOn(astDownloader);
    }

    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        return Mono
                .fromCallable(() -> {
                    RepositorySystemSession session = newRepositorySystemSession(repositorySystem, localRepository);

                    ArtifactRequest artifactRequest = new ArtifactRequest();
                    // Uses repository id "moderne-ast" with the default layout, pointing at the
                    // same URL that was indexed.
                    RemoteRepository.Builder repositoryBuilder = new RemoteRepository.Builder("moderne-ast",
                            "default", configuration.getUrl().toString());

                    // Authentication is attached only when both username and password are present.
                    if (configuration.getUsername() != null && configuration.getPassword() != null) {
                        repositoryBuilder.setAuthentication(new AuthenticationBuilder()
                                .addUsername(configuration.getUsername()).addPassword(configuration.getPassword())
                                .build());
                    }

                    artifactRequest.setRepositories(List.of(repositoryBuilder.build()));

                    Artifact artifact = new DefaultArtifact(astArtifact.location());
                    artifactRequest.setArtifact(artifact);

                    try {
                        // resolveArtifact downloads into the session's "artifacts" folder or
                        // reuses a cached copy; failure to resolve throws
                        // ArtifactResolutionException.
                        artifact = repositorySystem.resolveArtifact(session, artifactRequest).getArtifact();

                        if (artifact.getFile() == null) {
                            log.warn("Resolution of artifact {} completed successfully, " +
                                     "but there is no binary file associated with it.", astArtifact.location());
                            throw new IllegalArgumentException("Resolution of artifact " + astArtifact.location() +
                                    " completed successfully, but there is no binary file associated with it.");
                        }

                        // Clean up any loose files in the Maven cache (checksums, etc.)
                        for (File sibling : Objects.requireNonNull(Objects
                                .requireNonNull(artifact.getFile().getParentFile())
                                .listFiles())) {
                            if (!sibling.equals(artifact.getFile())) {
                                //noinspection ResultOfMethodCallIgnored
                                sibling.delete();
                            }
                        }

                        return artifact.getFile().toPath();
                    } catch (ArtifactResolutionException e) {
                        throw e;
                    }
                })
                .subscribeOn(astDownloader);
    }

    private boolean updateIndex() throws IOException {
        // The sample is started before any network work, so each recorded duration covers the
        // whole fetch and update. It is stopped on the outcomes "failure", "fullupdate",
        // "incremental update" and "notfound".
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.agent.maven.index.update");
        try {
            // Arguments are evaluated left to right, so buildWagon runs before auth is read, and
            // the fetcher receives credentials set by that same call.
            ResourceFetcher resourceFetcher = new WagonHelper.WagonFetcher(buildWagon(),
                    new LoggingTransferListener(), auth, null);
            IndexUpdateRequest updateRequest = new IndexUpdateRequest(context, resourceFetcher);
            // Incremental updates are preferred but not required, so the updater may fall back to
            // a full download, for example on the first run.
            updateRequest.setIncrementalOnly(false);
            updateRequest.setForceFullUpdate(false);

            // The updater comes from the injector so that its dependencies are wired the same way
            // as the indexer's.
            IndexUpdateResult updateResult = injector.getInstance(DefaultIndexUpdater.class).fetchAndUpdateIndex(updateRequest);
            if (!updateResult.isSuccessful()) {
                sample.stop(MetricsHelper.errorTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "failure"),
                        new RuntimeException("Index update was not successful"))
                        .register(Metrics.globalRegistry));
                log.error("Failed to update index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
                return false;
            }

            if (updateResult.isFullUpdate()) {
                sample.stop(MetricsHelper.successTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "fullupdate"))
                        .register(Metrics.globalRegistry));
                log.info("Fully updated index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
            } else {
                sample.stop(MetricsHelper.successTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "incremental update"))
                        .register(Metrics.globalRegistry));
                log.info("Incrementally updated index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
            }
            return true;
        } catch (FileNotFoundException e) {
            sample.stop(MetricsHelper.errorTags(timer.tags("maven.url", context.getRepositoryUrl(), "outcome", "notfound"), e)
                    .register(Metrics.globalRegistry));
            return false;
        }
    }

    /**
     * Wires Aether with the basic connector and the Wagon transport, so downloads use the same
     * HttpWagon setup, SSL properties and credentials as index fetching.
     */
    public RepositorySystem newRepositorySystem() {
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();

        locator.addService( TransporterFactory.class, WagonTransporterFactory.class );
        // Every lookup returns a fresh wagon regardless of roleHint, and release does nothing, so
        // wagons are not pooled or reused.
        locator.setServices(WagonProvider.class, new WagonProvider() {
            @Override
            public Wagon lookup(String roleHint) {
                return buildWagon();
            }

            @Override
            public void release(Wagon wagon) {
            }
        });
        locator.addService( RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class );

        return locator.getService( RepositorySystem.class );
    }
}
