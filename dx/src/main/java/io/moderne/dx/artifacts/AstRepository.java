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

import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public abstract class AstRepository {
    private final static Logger log = LoggerFactory.getLogger(AstRepository.class);

    private static final Counter astsWithoutBuildId = Metrics.counter("moderne.dx.ast.no.build.id");

    protected final Scheduler astDownloader;

    protected AstRepository(Scheduler astDownloader) {
        this.astDownloader = astDownloader;
    }

    public abstract URL getUrl();

    public abstract URI getUri();

    public abstract boolean isAstSource();

    /**
     * Download the AST artifact to a file on disk.
     * The caller is responsible for deleting the file when they are done with it.
     * @param astArtifact The reference to the AST artifact to download.
     * @return A mono that downloads and publishes the AST file.
     */
    public Mono<Path> downloadAstAsFile(Mono<AstArtifact> astArtifact) {
        return astArtifact
                .publishOn(astDownloader)
                .flatMap(this::downloadAstAsFileInternal)
                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.dx.ast.download")))
                .publishOn(astDownloader);
    }

    /**
     * Download an AST artifact to a file on disk. The caller is responsible for deleting the file.
     * @param astLocator The descriptor for the AST to locate in this repository and to download
     * @return A mono with the downloaded AST artifact file
     */
    protected abstract Mono<Path> downloadAstAsFileInternal(AstArtifact astLocator);

    /**
     * List AST artifacts, optionally only those uploaded since the timestamp provided.
     * @param since A UTC timestamp to look for AST artifacts, or {@code null} for all of them.
     * @return All AST artifact descriptors that were found
     */
    public abstract Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime since);

    public Mono<AstArtifactDescription> describeAst(Mono<AstArtifact> astArtifact) {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.dx.ast.describe");
        return downloadAstAsFile(astArtifact)
                .zipWith(astArtifact, (file, astDescriptor) -> {
                    try (JarFile jarFile = new JarFile(file.toFile())) {
                        ZipEntry zipEntry = jarFile.getEntry("scm.properties");
                        if (zipEntry == null) {
                            IllegalStateException exception = new IllegalStateException("No scm.properties found in AST artifact " + astDescriptor.coordinates());
                            sample.stop(MetricsHelper.errorTags(timer, exception).register(Metrics.globalRegistry));
                            throw exception;
                        }
                        try (InputStream is = jarFile.getInputStream(zipEntry)) {
                            Properties scmProperties = new Properties();
                            scmProperties.load(is);

                            String buildId = scmProperties.getProperty("buildId");
                            if (StringUtils.isNullOrEmpty(buildId)) {
                                astsWithoutBuildId.increment();
                                buildId = scmProperties.getProperty("change");
                            }

                            AstArtifactDescription describeResponse = new AstArtifactDescription(
                                    new RepositoryInput(
                                            scmProperties.getProperty("origin"),
                                            scmProperties.getProperty("path"),
                                            scmProperties.getProperty("branch")
                                    ),
                                    scmProperties.getProperty("cloneUrl"),
                                    scmProperties.getProperty("change"),
                                    buildId,
                                    scmProperties.containsKey("weight") ? Long.parseLong(scmProperties.getProperty("weight")) : null,
                                    scmProperties.getProperty("buildPluginName"),
                                    scmProperties.getProperty("buildPluginVersion")
                            );
                            sample.stop(MetricsHelper.successTags(timer.tag("repository.url", astDescriptor.uri().toString())).register(Metrics.globalRegistry));
                            return describeResponse;
                        }
                    } catch (IOException e) {
                        sample.stop(MetricsHelper.errorTags(timer.tag("repository.url", astDescriptor.uri().toString()), e).register(Metrics.globalRegistry));
                        throw new UncheckedIOException(e);
                    } finally {
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            log.warn("Unable to delete AST file from disk. This may cause disk space to be exhausted.", e);
                        }
                    }
                });
    }
}
