/*
 * Serves LST jars from a Maven repository. The constructor prepares the local repository
 * directories, a Sisu/Guice injector for the Maven Indexer components and an indexing context
 * bound to the configured URL. listAstArtifacts refreshes that index from the remote repository,
 * then searches it for jar artifacts with classifier "ast", filtered by last-modified time.
 * downloadAstAsFileInternal resolves one listed artifact through Aether into the local artifacts
 * directory. Both the index fetch and Aether's transport use HttpWagon instances from createWagon,
 * which also fills the shared authenticationInfo field from the configured credentials.
 */
package io.moderne.dx.artifacts.maven;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.moderne.dx.artifacts.RepositoryTypeFinder;
import io.moderne.dx.artifacts.AstArtifactSource;
import io.moderne.dx.artifacts.AstArtifact;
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
import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j
public class MavenAstSource extends AstArtifactSource {
    private final MavenConfiguration configuration;
    /**
     * Root of local state: the indexing context uses the root and root/.index, and resolved
     * artifacts go under root/artifacts.
     */
    private final Path localRepository;

    private final Injector injector;
    private final IndexingContext indexingContext;
    private final Indexer indexer;

    /**
     * Mutable and shared: set by createWagon only when username and password are both configured,
     * then passed to the index fetcher and copied into each HttpWagon.
     */
    private AuthenticationInfo authenticationInfo;

    /**
     * Initialized before the constructor body runs; its WagonProvider calls createWagon only when
     * Aether looks up a wagon, not here.
     */
    private final RepositorySystem repositorySystem = createRepositorySystem();

    public MavenAstSource(MavenConfiguration configuration, Scheduler astDownloader, RepositoryTypeFinder repositoryTypeFinder) {
        super(astDownloader, repositoryTypeFinder);
        this.configuration = configuration;
        this.localRepository = configuration.getLocalRepository();

        // Only when the root is missing are the index and artifacts subdirectories created;
        // createDirectories also creates the root itself.
        if(Files.notExists(localRepository)) {
            try {
                Files.createDirectories(localRepository.resolve("index"));
                Files.createDirectories(localRepository.resolve("artifacts"));
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to create maven repository index " + localRepository, e);
            }
        }

        // Scans classes under org.apache.maven.* visible to this class's loader so the injector
        // can supply Indexer, MinimalArtifactInfoIndexCreator and DefaultIndexUpdater.
        injector = Guice.createInjector(new WireModule(new SpaceModule(new URLClassSpace(MavenAstSource.class
                .getClassLoader()), new DefaultClassFinder("org.apache.maven.*"))));

        // These are JVM system properties, so they affect every wagon HTTP connection in the
        // process, not just this source.
        if (configuration.isSkipSsl()) {
            System.setProperty("maven.wagon.http.ssl.insecure", "true");
            System.setProperty("maven.wagon.http.ssl.allowall", "true");
        }

        this.indexer = injector.getInstance(Indexer.class);

        // The index is built with the single minimal artifact info creator, whose group, artifact,
        // version, classifier, extension and last-modified fields the search below reads.
        List<IndexCreator> indexCreators = Collections.singletonList(
                injector.getInstance(MinimalArtifactInfoIndexCreator.class)
        );

        try {
            // Context id "moderne-context", repository id "moderne", local directory the root,
            // index directory root/.index, remote URL from configuration; the context is created
            // searchable and is searched by listAstArtifacts.
            this.indexingContext = indexer.createIndexingContext(
                    "moderne-context",
                    "moderne",
                    localRepository.toFile(),
                    localRepository.resolve(".index").toFile(),
                    configuration.getUrl().toString(),
                    null,
                    true,
                    false,
                    indexCreators
            );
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
        // A source not configured as an LST source lists nothing and never touches the index.
        if (!configuration.isAstSource()) {
            return Flux.empty();
        }

        // Mono.just(1) is only a trigger; publishOn moves the blocking index update and search
        // onto boundedElastic instead of the subscriber's thread.
        return Mono.just(1)
                .publishOn(Schedulers.boundedElastic())
                .flatMapMany(integer -> {
                    try {
                        // A failed update or a repository without an index yields an empty listing
                        // rather than an error; other IOExceptions become an error signal.
                        if (!updateIndex()) {
                            return Flux.empty();
                        }
                    } catch (IOException e) {
                        return Flux.error(e);
                    }

                    // Exact match on classifier "ast"; the filter below then drops any non-jar
                    // file, so an "ast" pom or zip is never listed.
                    Query query = indexer.constructQuery(MAVEN.CLASSIFIER, "ast", SearchType.EXACT);
                    IteratorSearchRequest request = new IteratorSearchRequest(query);
                    // only keep jar artifacts
                    request.setArtifactInfoFilter((context, ai) -> ai.getFileExtension().equals("jar"));

                    request.setContexts(Collections.singletonList(this.indexingContext));

                    // Flux.using opens the search iterator per subscription and closes it on
                    // completion, error or cancel. The since filter keeps artifacts modified
                    // strictly after since minus one day: for since at 10:00 UTC on the 5th, an
                    // artifact last modified at 11:00 UTC on the 4th is kept. Coordinates take the
                    // form group:artifact:jar:ast:version, e.g. "com.example:lib:jar:ast:1.0",
                    // which DefaultArtifact parses when downloading.
                    return Flux.using(() -> indexer.searchIterator(request),
                            searchResponse ->
                                    Flux.fromIterable(searchResponse.getResults())
                                            .filter(artifactInfo -> since == null || since.minusDays(1)
                                                    .isBefore(Instant.ofEpochMilli(artifactInfo.getLastModified()).atZone(ZoneOffset.UTC)))
                                            .map(artifactInfo ->
                                                    new AstArtifact(configuration.getUri(),
                                                            artifactInfo.getGroupId() + ":" + artifactInfo.getArtifactId() + ":jar:ast:" + artifactInfo.getArtifactVersion(),
                                                            artifactInfo.getLastModified())
                                            ),
                            searchResponse -> {
                                // A close failure is rethrown unchecked from the cleanup callback
                                // instead of being dropped.
                                try {
                                    searchResponse.close();
                                } catch (IOException closeException) {
                                    throw new UncheckedIOException(closeException);
                                }
                            });
                });
    }

    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        // fromCallable defers resolution until subscription, and each call builds a new session
        // rooted at root/artifacts. Its subscribeOn(boundedElastic) sits nearer the source than
        // the one in downloadAstAsFile, so the resolution itself runs on boundedElastic.
        return Mono.fromCallable(() -> {
            DefaultRepositorySystemSession session = newSession(repositorySystem, localRepository);
            ArtifactRequest request = new ArtifactRequest();

            // Repository id "moderne-ast" with the default layout at the configured URL;
            // authentication is added only when both username and password are set.
            RemoteRepository.Builder builder = new RemoteRepository.Builder(
                    "moderne-ast",
                    "default",
                    configuration.getUrl().toString());

            if (configuration.getUsername() != null && configuration.getPassword() != null) {
                builder.setAuthentication(
                        new AuthenticationBuilder()
                            .addUsername(configuration.getUsername())
                            .addPassword(configuration.getPassword()).build());
            }

            request.setRepositories(List.of(builder.build()));

            request.setArtifact(new DefaultArtifact(astArtifact.coordinates()));
            try {
                Artifact artifact = repositorySystem.resolveArtifact(session, request).getArtifact();

                // A resolution that reports success without a file fails with
                // IllegalArgumentException instead of returning a null path.
                if (artifact.getFile() == null) {
                    log.error("Resolution of artifact {} completed successfully, but there is no binary file associated with it.", astArtifact.coordinates());
                    throw new IllegalArgumentException("Resolution of artifact " + astArtifact.coordinates() + " completed successfully, but there is no binary file associated with it.");
                }
                // clean up any other files left next to the resolved artifact
                for (File artifactFile : Objects.requireNonNull(Objects.requireNonNull(artifact.getFile().getParentFile()).listFiles())) {
                    // Deletes every sibling in the resolved jar's directory, such as repository
                    // metadata files, keeping only the jar; delete results are ignored, and a
                    // missing parent or unreadable directory throws NullPointerException.
                    if (!artifactFile.equals(artifact.getFile())) {
                        artifactFile.delete();
                    }
                }

                return artifact.getFile().toPath();
            } catch (ArtifactResolutionException e) {
                log.error("Failed to resolve artifact {}", astArtifact.coordinates(), e);
                throw e;
            }
        })
        .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Returns true after a successful full or incremental update, false when the update reports
     * failure or the remote has no index (FileNotFoundException); other IOExceptions propagate to
     * the caller.
     */
    private boolean updateIndex() throws IOException {
        try {
            // Arguments evaluate left to right, so createWagon sets authenticationInfo from the
            // configuration before the field is read as the third argument.
            WagonHelper.WagonFetcher resourceFetcher = new WagonHelper.WagonFetcher(createWagon(), new IndexTransferListener(),
                    authenticationInfo,
                    null);
            IndexUpdateRequest request = new IndexUpdateRequest(
                    this.indexingContext, resourceFetcher
            );

            // With neither incremental-only nor forced-full set, the updater chooses the update
            // kind, and isFullUpdate below reports which one ran.
            request.setIncrementalOnly(false);
            request.setForceFullUpdate(false);

            DefaultIndexUpdater indexUpdater = injector.getInstance(DefaultIndexUpdater.class);
            IndexUpdateResult indexUpdateResult = indexUpdater.fetchAndUpdateIndex(request);

            if (!indexUpdateResult.isSuccessful()) {
                log.error("Failed to update index for repository [{}] - [{}]",
                        this.indexingContext.getId(),
                        this.indexingContext.getRepositoryUrl());
                return false;
            }

            if (indexUpdateResult.isFullUpdate()) {
                log.info("Fully updated index for repository [{}] - [{}]",
                        this.indexingContext.getId(),
                        this.indexingContext.getRepositoryUrl());
            } else {
                log.info("Incrementally updated index for repository [{}] - [{}]",
                        this.indexingContext.getId(),
                        this.indexingContext.getRepositoryUrl());
            }

            return true;
        } catch (FileNotFoundException e) {
            log.warn("Maven repository {} has no index", configuration.getUrl());
            return false;
        }
    }

    /**
     * When credentials are incomplete the field keeps its previous value, initially null.
     */
    private HttpWagon createWagon() {
        if (configuration.getUsername() != null && configuration.getPassword() != null) {
            this.authenticationInfo = new AuthenticationInfo();
            authenticationInfo.setUserName(configuration.getUsername());
            authenticationInfo.setPassword(configuration.getPassword());
        }

        // Inside the anonymous subclass's initializer, authenticationInfo is HttpWagon's inherited
        // field, which takes precedence over the outer one, so the outer field's value is copied
        // into the new wagon.
        return new HttpWagon() {{ authenticationInfo = MavenAstSource.this.authenticationInfo; }};
    }

    /**
     * Registers Wagon transport with a provider that builds a fresh HttpWagon for each lookup and
     * does nothing on release, plus the basic repository connector.
     */
    public RepositorySystem createRepositorySystem() {
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        locator.addService(TransporterFactory.class, WagonTransporterFactory.class);
        locator.setServices(WagonProvider.class, new WagonProvider() {

            @Override
            public Wagon lookup(String roleHint) {
                return createWagon();
            }

            @Override
            public void release(Wagon wagon) {

            }
        });
        locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
        return locator.getService(RepositorySystem.class);
    }

    /**
     * Session whose local repository manager stores resolved artifacts under root/artifacts;
     * static, so it needs no instance.
     */
    public static DefaultRepositorySystemSession newSession(RepositorySystem system, Path localRepository) {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();

        session.setLocalRepositoryManager(
                system.newLocalRepositoryManager(session,
                        new LocalRepository(localRepository.resolve("artifacts").toFile()))
        );

        return session;
    }
}
