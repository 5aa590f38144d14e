/*
 * Turns a repository's origin, path and branch, plus its stored LST artifact when there is one,
 * into the GraphQL repository type of the SCM that serves that origin. The SCM type comes first
 * from the configured SCM servers, by origin prefix, and otherwise from a guess based on the host
 * in detectType. The type then picks one of five builders, and each copies branch, path and
 * origin. When an artifact is given, each builder also copies the artifact's changeset and its
 * ingested time as a UTC date-time. An origin whose type cannot be found fails with an
 * IllegalArgumentException.
 */
package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.StoredAstArtifact;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.ScmConfiguration;
import io.moderne.dx.types.AzureDevOpsRepository;
import io.moderne.dx.types.BitbucketRepository;
import io.moderne.dx.types.GitHubRepository;
import io.moderne.dx.types.GitLabRepository;
import io.moderne.dx.types.Repository;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;

import org.springframework.stereotype.Component;

@Component
public class TypedRepositoryBuilder {
    /**
     * These are host name fragments for detectType, and both "bitbucket" and "stash" give
     * Bitbucket. Map.of does not fix its iteration order, so an origin that contains two keys may
     * resolve to either type.
     */
    private static final Map<String, GitRemote.Service> scmTypesByName = Map.of(
            "bitbucket", GitRemote.Service.Bitbucket,
            "github", GitRemote.Service.GitHub,
            "gitlab", GitRemote.Service.GitLab,
            "stash", GitRemote.Service.Bitbucket
    );
    
    /**
     * getScm may be null, and then every type comes from detectType.
     */
    private final DxConfiguration dxConfiguration;
    
    /**
     * The input is taken from the artifact itself, so the result always carries a changeset and an
     * ingested time.
     */
    public Repository toRepository(StoredAstArtifact repoArtifact) {
        return buildRepository(repoArtifact.getRepositoryInput(), repoArtifact);
    }

    /**
     * A repository without a stored artifact has no ingested time and no changeset.
     */
    public Repository buildRepository(RepositoryInput repositoryInput, @Nullable StoredAstArtifact repoArtifact) {
        GitRemote.Service type;
        
        if (dxConfiguration.getScm() == null) {
            type = detectType(repositoryInput.getOrigin());
        } else {
            type = dxConfiguration.getScm().stream()
                    .filter(configuration -> repositoryInput.getOrigin().startsWith(originOf(configuration)))
                    .map(ScmConfiguration::getType)
                    .findFirst()
                    .orElseGet(() -> detectType(repositoryInput.getOrigin()));
        }

        // The switch expression has no default, so a new GitRemote.Service constant will not compile
        // until it is handled here.
        return switch (type) {
            case GitHub -> toGitHubRepository(repositoryInput, repoArtifact);
            case GitLab -> toGitLabRepository(repositoryInput, repoArtifact);
            case Bitbucket -> toBitbucketRepository(repositoryInput, repoArtifact);
            case BitbucketCloud -> toBitbucketCloudRepository(repositoryInput, repoArtifact);
            case AzureDevOps -> toAzureDevOpsRepository(repositoryInput, repoArtifact);
            // detectType never returns Unknown, because it throws instead, so this case is reached
            // only when a configured server has the type Unknown.
            case Unknown -> throw new IllegalArgumentException("Unknown SCM with origin %s. Please add it to the configuration.".formatted(repositoryInput.getOrigin()));
        };
    }

    // A repository origin is the base URL without its scheme, e.g. https://github.com gives github.com
    private static String originOf(ScmConfiguration configuration) {
        String baseUrl = configuration.getBaseUrl().toString().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        // Without this, a trailing slash would stop the base URL from matching an origin that has
        // no path.
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    // Guesses the SCM type from well-known hosts, then from a host name fragment
    GitRemote.Service detectType(String origin) {
        // Lower-casing lets "GitHub.com" hit the github.com case and the lower-case fragment keys,
        // while the error message still shows the origin as given.
        String lowerCaseOrigin = origin.toLowerCase();

        // Only an origin equal to the whole host hits these cases. For example,
        // "bitbucket.org/team" falls to the fragment search and yields Bitbucket, not
        // BitbucketCloud.
        return switch(lowerCaseOrigin) {
            case "github.com" -> GitRemote.Service.GitHub;
            case "bitbucket.org" -> GitRemote.Service.BitbucketCloud;
            case "gitlab.com" -> GitRemote.Service.GitLab;
            // An origin such as "git.stash.example.com" matches no whole host but contains
            // "stash", so it gives Bitbucket.
            default -> scmTypesByName.entrySet().stream()
                    .filter(entry -> lowerCaseOrigin.contains(entry.getKey()))
                    .findFirst().map(Map.Entry::getValue)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown SCM with origin %s. Please add it to the configuration.".formatted(origin)));
        };
    }

    private GitHubRepository toGitHubRepository(RepositoryInput input, @Nullable StoredAstArtifact repoArtifact) {
        // The ingested value is read as epoch milliseconds and placed at UTC. The same field
        // mapping repeats in each of the builders below.
        return GitHubRepository.newBuilder()
                               .branch(input.getBranch())
                               .changeset(repoArtifact == null ? null : repoArtifact.changeset())
                               .path(input.getPath())
                               .origin(input.getOrigin())
                               .ingested(repoArtifact == null ? null : Instant.ofEpochMilli(repoArtifact.ingested()).atOffset(ZoneOffset.UTC))
                               .build();
    }

    private GitLabRepository toGitLabRepository(RepositoryInput input, @Nullable StoredAstArtifact repoArtifact) {
        return GitLabRepository.newBuilder()
                               .branch(input.getBranch())
                               .changeset(repoArtifact == null ? null : repoArtifact.changeset())
                               .path(input.getPath())
                               .origin(input.getOrigin())
                               .ingested(repoArtifact == null ? null : Instant.ofEpochMilli(repoArtifact.ingested()).atOffset(ZoneOffset.UTC))
                               .build();
    }

    private BitbucketRepository toBitbucketRepository(RepositoryInput input, @Nullable StoredAstArtifact repoArtifact) {
        return BitbucketRepository.newBuilder()
                                  .branch(input.getBranch())
                                  .changeset(repoArtifact == null ? null : repoArtifact.changeset())
                                  .path(input.getPath())
                                  .origin(input.getOrigin())
                                  .ingested(repoArtifact == null ? null : Instant.ofEpochMilli(repoArtifact.ingested()).atOffset(ZoneOffset.UTC))
                                  .build();
    }

    /**
     * BitbucketCloud produces the same BitbucketRepository type with the same fields as Bitbucket.
     */
    private BitbucketRepository toBitbucketCloudRepository(RepositoryInput input, @Nullable StoredAstArtifact repoArtifact) {
        return BitbucketRepository.newBuilder()
                .branch(input.getBranch())
                .changeset(repoArtifact == null ? null : repoArtifact.changeset())
                .path(input.getPath())
                .origin(input.getOrigin())
                .ingested(repoArtifact == null ? null : Instant.ofEpochMilli(repoArtifact.ingested()).atOffset(ZoneOffset.UTC))
                .build();
    }

    private AzureDevOpsRepository toAzureDevOpsRepository(RepositoryInput input, @Nullable StoredAstArtifact repoArtifact) {
        return AzureDevOpsRepository.newBuilder()
                .branch(input.getBranch())
                .changeset(repoArtifact == null ? null : repoArtifact.changeset())
                .path(input.getPath())
                .origin(input.getOrigin())
                .ingested(repoArtifact == null ? null : Instant.ofEpochMilli(repoArtifact.ingested()).atOffset(ZoneOffset.UTC))
                .build();
    }

    /**
     * This is the only constructor, so Spring passes the application's DxConfiguration through it.
     */
    public TypedRepositoryBuilder(final DxConfiguration configuration) {
        this.dxConfiguration = configuration;
    }
}
