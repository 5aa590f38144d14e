/*
 * Lists and downloads AST jars held in a remote Maven repository. Listing first refreshes a local
 * Maven Indexer index of that repository, then searches it for jar artifacts with classifier "ast"
 * and turns each hit into an AstArtifact whose coordinates string Aether later parses to resolve
 * and download the jar into a local directory. Index fetches and artifact transfers both go
 * through HttpWagon instances from createHttpWagon, so configured credentials apply to each of
 * them. Listing and downloading both subscribe on the inherited astDownloader scheduler.
 */
package io.moderne.dx.artifacts.maven2;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.dx.artifacts.AstRepository;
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
import org.apache.maven.index.updater.IndexUpdater;
import org.apache.maven.index.updater.WagonHelper;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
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

public class MavenAstRepository extends AstRepository {
    private static final Logger log = LoggerFactory.getLogger(MavenAstRepository.class);

    private final MavenConfiguration mavenConfiguration;

    /**
     * Root directory on disk: Aether keeps resolved jars under its artifacts subdirectory, and the
     * indexing context keeps its index files under .index.
     */
    private final Path localRepository;

    private final Injector injector;

    /**
     * Created once in the constructor and reused by every index update and every search, so each
     * listing reads the same on-disk index.
     */
    private final IndexingContext indexingContext;

    private final Indexer indexer;

    /**
     * Set by createHttpWagon only when both username and password are configured, otherwise left
     * as it was (null at first); updateIndex reads it right after calling createHttpWagon.
     */
    private AuthenticationInfo authenticationInfo;

    /**
     * Runs before the constructor body, while mavenConfiguration is still unset; this works
     * because createRepositorySystem only registers a provider, and the provider reads the
     * configuration later, when a wagon is looked up.
     */
    private final RepositorySystem repositorySystem = createRepositorySystem();

    public MavenAstRepository(MavenConfiguration mavenConfig, Scheduler astDownloader) {
        super(astDownloader);
        this.mavenConfiguration = mavenConfig;
        this.localRepository = mavenConfig.getLocalRepository();
        // The three directories are created only when the root is missing; if any mkdirs call
        // returns false, construction fails.
        if(!localRepository.toFile().exists()) {
            if(!localRepository.toFile().mkdirs() ||
                    !localRepository.resolve("index").toFile().mkdirs() ||
                    !localRepository.resolve("artifacts").toFile().mkdirs()) {
                throw new IllegalStateException("Unable to create moderne index on disk");
            }
        }
        // Sisu scans this class loader for org.apache.maven.* components and wires them through
        // Guice; the Indexer, the index creator and the index updater all come from this injector.
        injector = Guice.createInjector(
                new WireModule(new SpaceModule(
                        new URLClassSpace(MavenAstRepository.class.getClassLoader()),
                        new DefaultClassFinder("org.apache.maven.*"))));
        // These are JVM-wide system properties read by the Wagon HTTP transport, so they affect
        // every wagon in the process, not just this repository's.
        if(mavenConfig.isSkipSsl()) {
            System.setProperty("maven.wagon.http.ssl.insecure","true");
            System.setProperty("maven.wagon.http.ssl.allowall","true");
        }
        indexer = injector.getInstance(Indexer.class);
        // Only one index creator, the minimal artifact info one, is registered for this context.
        List<IndexCreator> indexCreators = Collections.singletonList(injector.getInstance(MinimalArtifactInfoIndexCreator.class));
        try {
            // Context id "moderne-context" and repository id "moderne"; the repository URL comes
            // from the configuration, no separate update URL is given, and the context is
            // searchable without reclaiming an existing index.
            this.indexingContext = indexer.createIndexingContext("moderne-context", "moderne",
                    localRepository.toFile(), localRepository.resolve(".index").toFile(),
                    mavenConfig.getUrl().toString(), null, true, false, indexCreators);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so a failure to open the index aborts
            // construction.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A fresh session whose local repository manager is rooted at the artifacts subdirectory, so
     * resolved jars land there instead of in the user's default Maven repository.
     */
    public static DefaultRepositorySystemSession newSession(RepositorySystem system, Path localRepository) {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();

        LocalRepository localRepo = new LocalRepository(localRepository.resolve("artifacts").toFile());
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));

        return session;
    }

    /**
     * Creates an HttpWagon that uses the configured credentials, if any.
     * Double brace initialization sets the wagon's authentication info.
     */
    @SuppressWarnings("NonThreadSafeLazyInitialization")
    private HttpWagon createHttpWagon() {
        // Both credentials must be present; with only one of them set, no authentication info is
        // created.
        if(mavenConfiguration.getUsername() != null && mavenConfiguration.getPassword() != null) {
            authenticationInfo = new AuthenticationInfo();
            authenticationInfo.setUserName(mavenConfiguration.getUsername());
            authenticationInfo.setPassword(mavenConfiguration.getPassword());
        }
        return new HttpWagon() {{
            authenticationInfo = MavenAstRepository.this.authenticationInfo;
        }};
    }

    @Override
    public URL getUrl() {
        return mavenConfiguration.getUrl();
    }

    @Override
    public URI getUri() {
        return mavenConfiguration.getUri();
    }

    @Override
    public boolean isAstSource() {
        return mavenConfiguration.isAstSource();
    }

    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime since) {
        // Deferred so that each subscription runs its own index update and search instead of doing
        // them when the flux is assembled.
        return Flux.<AstArtifact>defer(() -> {
            try {
                // A false result (update unsuccessful or index not found) yields an empty listing;
                // other IOExceptions become an error signal.
                if (!updateIndex()) {
                    // If the index update fails, we can't continue
                    return Flux.empty();
                }
            } catch (IOException e) {
                return Flux.error(e);
            }

            // Exact match on the classifier, so only artifacts classified "ast" come back.
            Query query = indexer.constructQuery(MAVEN.CLASSIFIER, "ast", SearchType.EXACT);
            IteratorSearchRequest iteratorSearchRequest = new IteratorSearchRequest(query);
            // Drops hits whose extension is anything but "jar", such as other packaging carrying
            // the same classifier.
            iteratorSearchRequest.setArtifactInfoFilter((context, artifactInfo) -> artifactInfo.getFileExtension().equals("jar"));
            iteratorSearchRequest.setContexts(Collections.singletonList(indexingContext));
            // Flux.using closes the search iterator when the flux completes, errors or is
            // cancelled.
            return Flux.using(() -> indexer.searchIterator(iteratorSearchRequest),
                    iterator -> Flux.fromIterable(iterator.getResults())
                            .filter(artifactInfo -> since == null || since.minusDays(1).isBefore(Instant.ofEpochMilli(artifactInfo.getLastModified()).atZone(ZoneOffset.UTC)))
                            .map(artifactInfo -> new AstArtifact(mavenConfiguration.getUri(), artifactInfo.getGroupId() + ":" + artifactInfo.getArtifactId() + ":jar:ast:" + artifactInfo.getArtifactVersion(), artifactInfo.getLastModified())),
                    iterator -> {
                        try {
                            iterator.close();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
            );
        }).subscribeOn(astDownloader);
    }

    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        return Mono.fromCallable(() -> {
            // A new session per download, all sharing the same repository system and local
            // directory.
            DefaultRepositorySystemSession session = newSession(repositorySystem, localRepository);
            ArtifactRequest artifactRequest = new ArtifactRequest();
            // Remote repository id "moderne-ast" with the default layout, pointed at the
            // configured URL.
            RemoteRepository.Builder remoteRepositoryBuilder = new RemoteRepository.Builder("moderne-ast", "default", mavenConfiguration.getUrl().toString());
            if (mavenConfiguration.getUsername() != null && mavenConfiguration.getPassword() != null) {
                remoteRepositoryBuilder.setAuthentication(new AuthenticationBuilder()
                        .addUsername(mavenConfiguration.getUsername())
                        .addPassword(mavenConfiguration.getPassword())
                        .build());
            }
            artifactRequest.setRepositories(
                    List.of(remoteRepositoryBuilder.build())
            );
            // Parses the coordinates built in listAstArtifacts into group, artifact, extension,
            // classifier and version.
            artifactRequest.setArtifact(new DefaultArtifact(astArtifact.coordinates()));
            try {
                // Resolution reuses a copy already in the local artifacts directory or downloads
                // it through the wagon supplied by createRepositorySystem.
                Artifact artifact = repositorySystem.resolveArtifact(session, artifactRequest).getArtifact();
                // Only the resolved file is kept in its directory; requireNonNull turns a missing
                // parent or an unlistable directory into a NullPointerException, which fails the
                // Mono. The returned path is left for the caller to delete, as describeAst does.
                if (artifact.getFile() != null) {
                    // remove all other files in the resolved artifact's directory
                    for (File file : Objects.requireNonNull(Objects.requireNonNull(artifact.getFile().getParentFile()).listFiles())) {
                        if (!file.equals(artifact.getFile())) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                    return artifact.getFile().toPath();
                }
                log.warn("Resolution of artifact {} completed successfully, but there is no binary file associated with it.",
                        astArtifact.coordinates());
                // With no file to return, the Mono fails with this exception after the warning is
                // logged.
                throw new IllegalArgumentException("Resolution of artifact " + astArtifact.coordinates() + " completed successfully, but there is no binary file associated with it.");

            } catch (ArtifactResolutionException e) {
                // Mono.fromCallable turns this checked exception into the Mono's error signal.
                throw e;
            }
        }).subscribeOn(astDownloader);
    }

    /**
     * Returns true after a full or incremental update, false when the updater reports failure or
     * the remote index is not found; any other IOException propagates to the caller.
     */
    private boolean updateIndex() throws IOException {
        Timer.Sample sample = Timer.start();
        Timer.Builder updateTimer = Timer.builder("moderne.agent.maven.index.update");

        // Create ResourceFetcher implementation to be used with IndexUpdateRequest
        // Here, we use Wagon based one as shorthand, but all we need is a ResourceFetcher implementation
        try {
            // Arguments are evaluated left to right, so createHttpWagon runs first and sets
            // authenticationInfo before that field is read as the third argument.
            WagonHelper.WagonFetcher httpFetcher = new WagonHelper.WagonFetcher(createHttpWagon(), new IndexTransferListener(), authenticationInfo, null);

            IndexUpdateRequest updateRequest = new IndexUpdateRequest(indexingContext, httpFetcher);
            // With neither incremental-only nor forced full update set, the updater decides
            // between an incremental and a full fetch.
            updateRequest.setIncrementalOnly(false);
            updateRequest.setForceFullUpdate(false);

            IndexUpdater indexUpdater = injector.getInstance(DefaultIndexUpdater.class);

            IndexUpdateResult updateResult = indexUpdater.fetchAndUpdateIndex(updateRequest);

            // Each outcome stops the same timer sample with a distinct outcome tag alongside the
            // repository URL.
            if (updateResult.isSuccessful()) {
                if (updateResult.isFullUpdate()) {
                    sample.stop(MetricsHelper.successTags(updateTimer.tags("maven.url", indexingContext.getRepositoryUrl(), "outcome", "fullupdate")).register(Metrics.globalRegistry));
                    log.info("Fully updated index for repository [{}] - [{}]", indexingContext.getId(), indexingContext.getRepositoryUrl());
                } else {
                    sample.stop(MetricsHelper.successTags(updateTimer.tags("maven.url", indexingContext.getRepositoryUrl(), "outcome", "incremental update")).register(Metrics.globalRegistry));
                    log.info("Incrementally updated index for repository [{}] - [{}]", indexingContext.getId(), indexingContext.getRepositoryUrl());
                }
                return true;
            } else {
                // The updater supplied no exception, so a RuntimeException is built just to fill
                // the error tags.
                sample.stop(MetricsHelper.errorTags(updateTimer.tags("maven.url", indexingContext.getRepositoryUrl(), "outcome", "failure"),
                        new RuntimeException("Index update was not successful")).register(Metrics.globalRegistry));
                log.error("Failed to update index for repository [{}] - [{}]", indexingContext.getId(), indexingContext.getRepositoryUrl());
                return false;
            }
        } catch (FileNotFoundException e) {
            // A missing remote index is recorded as "notfound" without a log line, and the listing
            // becomes empty.
            sample.stop(MetricsHelper.errorTags(updateTimer.tags("maven.url", indexingContext.getRepositoryUrl(), "outcome", "notfound"), e)
                    .register(Metrics.globalRegistry));
            return false;
        }
    }

    /**
     * Builds an Aether repository system that transfers through Wagon, using the provider below in
     * place of ServiceLoader discovery.
     */
    public RepositorySystem createRepositorySystem() {

        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        locator.addService(TransporterFactory.class, WagonTransporterFactory.class);
        // Adding a WagonProvider lets us use something other than a ServiceLoader service
        // discovery mechanism.
        locator.setServices(WagonProvider.class, new WagonProvider() {
            // Every role hint gets a new HttpWagon carrying the credentials configured at lookup
            // time.
            @Override
            public Wagon lookup(String roleHint) {
                return createHttpWagon();
            }

            // Nothing is released because each lookup builds a new wagon.
            @Override
            public void release(Wagon wagon) {
            }
        });
        // The basic connector factory joins the layout with the Wagon transporter registered
        // above.
        locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);

        return locator.getService(RepositorySystem.class);
    }
}
