/*
 * Base class for LST artifact sources: subclasses list artifacts and fetch one of them to a local
 * file, and this class adds the shared download and description steps. downloadAstAsFile wraps the
 * subclass fetch with the download scheduler and a download timer. describeAst builds on it: it
 * opens the downloaded jar, reads its scm.properties into AstMetadata and then deletes the file,
 * whether or not reading succeeded. The RepositoryTypeFinder is used only to strip a Bitbucket
 * "scm/" prefix from the repository path.
 */
package io.moderne.dx.artifacts;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Slf4j
public abstract class AstArtifactSource {

    /**
     * Counts described artifacts whose scm.properties has a missing or empty buildId; incremented
     * just before falling back to the change value.
     */
    private static final Counter astsWithoutBuildId = Metrics.counter("moderne.dx.ast.no.build.id");

    /**
     * Shared with subclasses; downloads are subscribed on it and their results are also published
     * on it.
     */
    protected final Scheduler astDownloader;

    private final RepositoryTypeFinder repositoryTypeFinder;

    protected AstArtifactSource(Scheduler astDownloader, RepositoryTypeFinder repositoryTypeFinder) {
        this.astDownloader = astDownloader;
        this.repositoryTypeFinder = repositoryTypeFinder;
    }

    /**
     * The URL of the LST artifact source.
     *
     * @return URL
     */
    public abstract URL getUrl();

    /**
     * The URI of the LST artifact source.
     *
     * @return URI
     */
    public abstract URI getUri();

    /**
     * Whether this source is an LST artifact source.
     *
     * @return whether this is an LST artifact source
     */
    public abstract boolean isAstSource();

    /**
     * subscribeOn applies astDownloader to the subclass fetch unless that Mono already fixes its
     * own scheduler, the transform records the moderne.dx.ast.download timer, and publishOn runs
     * later operators, such as describeAst's jar parsing, on astDownloader.
     */
    public Mono<Path> downloadAstAsFile(AstArtifact astArtifact) {
        return downloadAstAsFileInternal(astArtifact)
                .subscribeOn(astDownloader)
                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.dx.ast.download")))
                .publishOn(astDownloader);
    }

    /**
     * Must yield the path of a local copy the caller may delete, because describeAst removes the
     * file once it has read it.
     */
    protected abstract Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact);

    /**
     * Finds all LST artifacts in the source.
     *
     * @param since Request artifacts modified since this time.
     * @return All the artifact in a repository.
     */
    public abstract Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime since);

    /**
     * A new sample and timer builder are made per call; each exit path below stops the sample
     * once, tagged with the artifact's source URI as repository.url and with success or error
     * tags.
     */
    public Mono<AstMetadata> describeAst(AstArtifact astArtifact) {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.dx.ast.describe");

        return downloadAstAsFile(astArtifact)
                .map(path -> {
                    try (JarFile jarFile = new JarFile(path.toFile())) {
                        ZipEntry moderne = jarFile.getEntry("scm.properties");

                        // An artifact jar without scm.properties counts as an error in the timer
                        // and fails with IllegalStateException; the finally block still deletes
                        // the downloaded file.
                        if (moderne == null) {
                            IllegalStateException e = new IllegalStateException("No scm.properties found in AST artifact " + astArtifact.coordinates());
                            sample.stop(MetricsHelper.errorTags(timer.tag("repository.url", astArtifact.uri().toString()), e).register(Metrics.globalRegistry));
                            throw e;
                        }

                        try (InputStream is = jarFile.getInputStream(moderne)) {
                            Properties properties = new Properties();
                            properties.load(is);
                            String buildId = properties.getProperty("buildId");

                            // Example: buildId= (empty) increments the counter and takes the
                            // change property instead, which can itself be null if change is
                            // absent too.
                            if (StringUtils.isNullOrEmpty(buildId)) {
                                astsWithoutBuildId.increment();

                                // fall back to the change when no buildId is recorded
                                buildId = properties.getProperty("change");
                            }

                            RepositoryInput input = new RepositoryInput(
                                    properties.getProperty("origin"),
                                    properties.getProperty("path"),
                                    properties.getProperty("branch")
                            );

                            // Example: a Bitbucket path "scm/team/repo" becomes "team/repo";
                            // substring(4) drops exactly the four characters of "scm/".
                            if ((repositoryTypeFinder.findService(input) == GitRemote.Service.Bitbucket) &&
                                    input.getPath().startsWith("scm/")) {
                                log.debug("Bitbucket `scm/` path prefix detected. Removing prefix from path: {}", input.getPath());
                                input.setPath(input.getPath().substring(4));
                            }

                            // weight is parsed only when the key is present, so a missing weight
                            // gives null rather than zero.
                            AstMetadata metadata = new AstMetadata(
                                    input,
                                    properties.getProperty("cloneUrl"),
                                    properties.getProperty("change"),
                                    buildId,
                                    properties.containsKey("weight") ? Long.parseLong(properties.getProperty("weight")) : null,
                                    properties.getProperty("buildPluginName"),
                                    properties.getProperty("buildPluginVersion")
                            );

                            sample.stop(MetricsHelper.successTags(timer.tag("repository.url", astArtifact.uri().toString())).register(Metrics.globalRegistry));
                            return metadata;
                        }
                    } catch (IOException e) {
                        sample.stop(MetricsHelper.errorTags(timer.tag("repository.url", astArtifact.uri().toString()), e).register(Metrics.globalRegistry));
                        throw new UncheckedIOException(e);
                    } finally {
                        // Runs on success and on every failure, so each describe call removes its
                        // downloaded copy; a failed delete is only logged so the metadata or the
                        // original error still reaches the subscriber.
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            log.warn("Unable to delete LST file from disk. This may cause disk space to be exhausted.", e);
                        }
                    }
                });
    }
}
