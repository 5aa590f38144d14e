package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.dx.SslSkipOptions;
import io.moderne.dx.UnirestHttpSender;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.MavenDownloadingExceptions;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.internal.MavenPomDownloader;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;
import org.openrewrite.maven.tree.Scope;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

/**
 * Resolves a recipe artifact and its runtime dependencies from one Maven repository into the local
 * artifact cache.
 */
public final class RecipeResolver {
    private static final String REPOSITORY_ID = "recipe-repository";

    private RecipeResolver() {
    }

    /**
     * Only the given repository is consulted, neither Maven Central nor the local Maven repository,
     * so an artifact that repository does not hold fails to resolve.
     *
     * @throws IllegalStateException when the recipe artifact or its dependencies can not be resolved,
     *                               caused by the {@link MavenDownloadingException} of the failure
     */
    public static Resolution resolve(GroupArtifactVersion gav,
                                     ArtifactRepository repository,
                                     PrintWriter out,
                                     SslSkipOptions sslSkipOptions,
                                     RecipeMarketplace marketplace,
                                     Consumer<ResolvedGroupArtifactVersion> listener) {
        HttpSender httpSender = new UnirestHttpSender(sslSkipOptions.isSkipSsl());
        String repositoryUrl = repository.getUrl().toString();
        MavenRepository mavenRepository = MavenRepository.builder()
                .id(REPOSITORY_ID)
                .uri(repositoryUrl)
                .knownToExist(true)
                .build();
        // The header, the credentials, is sent through the server entry that matches the repository id.
        MavenSettings settings = new MavenSettings(null, null, null, null,
                new MavenSettings.Servers(singletonList(new MavenSettings.Server(REPOSITORY_ID, null, null,
                        new MavenSettings.ServerConfiguration(singletonList(repository.getHeader()), null)))));

        List<Throwable> errors = new ArrayList<>();
        ExecutionContext ctx = new InMemoryExecutionContext(errors::add);
        HttpSenderExecutionContextView.view(ctx).setHttpSender(httpSender);
        MavenExecutionContextView mavenCtx = MavenExecutionContextView.view(ctx);
        mavenCtx.setMavenSettings(settings);
        mavenCtx.setAddCentralRepository(false);
        mavenCtx.setAddLocalRepository(false);
        MavenPomDownloader downloader = new MavenPomDownloader(ctx);

        // A project that depends on the recipe artifact alone, so the recipe artifact itself comes
        // back as the one direct dependency together with its runtime dependencies.
        Pom requester = Pom.builder()
                .gav(new ResolvedGroupArtifactVersion(null, "io.moderne.cli", "recipe-resolver", "1", null))
                .repositories(singletonList(mavenRepository))
                .dependencies(singletonList(Dependency.builder().gav(gav).build()))
                .build();
        List<ResolvedDependency> dependencies;
        try {
            dependencies = requester.resolve(emptyList(), downloader, ctx)
                    .resolveDependencies(Scope.Runtime, downloader, ctx);
        } catch (MavenDownloadingException e) {
            throw new IllegalStateException("Unable to resolve " + gav + " from " + repositoryUrl, e);
        } catch (MavenDownloadingExceptions e) {
            throw new IllegalStateException("Unable to resolve " + gav + " from " + repositoryUrl, e.getExceptions().get(0));
        }

        Path cache = ConfigurationDirectory.getRootDir().resolve("recipes").resolve("artifacts");
        MavenArtifactDownloader artifactDownloader = new MavenArtifactDownloader(
                new LocalMavenArtifactCache(cache), settings, httpSender, errors::add);

        ResolvedDependency recipeDependency = null;
        Path jar = null;
        List<Path> classpath = new ArrayList<>();
        for (ResolvedDependency dependency : dependencies) {
            Path downloaded = artifactDownloader.downloadArtifact(dependency);
            if (downloaded == null) {
                out.println("Unable to download " + dependency.getGav());
                continue;
            }
            if (dependency.getDepth() == 0) {
                recipeDependency = dependency;
                jar = downloaded;
            } else {
                classpath.add(downloaded);
            }
            out.println("Resolved " + dependency.getGav());
            listener.accept(dependency.getGav());
        }

        if (recipeDependency == null) {
            Throwable cause = errors.isEmpty() ? null : errors.get(errors.size() - 1);
            throw new IllegalStateException("Unable to download " + gav + " from " + repositoryUrl, cause);
        }
        out.flush();

        ResolvedGroupArtifactVersion resolved = recipeDependency.getGav();
        return new Resolution(gav,
                new ResolvedGroupArtifactVersion(
                        repositoryUrl,
                        resolved.getGroupId(),
                        resolved.getArtifactId(),
                        resolved.getVersion(),
                        Objects.equals(resolved.getDatedSnapshotVersion(), resolved.getVersion()) ?
                                null : resolved.getDatedSnapshotVersion()),
                jar,
                classpath);
    }

    /**
     * A recipe jar and the jars of its runtime dependencies, as they lie in the local artifact cache.
     */
    @Value
    public static class Resolution {
        GroupArtifactVersion requested;

        /**
         * The recipe artifact, whose repository is the URL of the repository it was resolved from.
         */
        ResolvedGroupArtifactVersion artifact;

        Path jar;

        List<Path> classpath;
    }
}
