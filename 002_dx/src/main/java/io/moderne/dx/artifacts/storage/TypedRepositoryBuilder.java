package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.ScmConfiguration;
import io.moderne.dx.types.BitbucketRepository;
import io.moderne.dx.types.GitHubRepository;
import io.moderne.dx.types.GitLabRepository;
import io.moderne.dx.types.Repository;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class TypedRepositoryBuilder {
    /**
     * detectType searches the origin for these fragments as substrings. Map.of has no fixed
     * iteration order, so an origin containing two fragments may resolve to either type.
     */
    private static final Map<String, ScmConfiguration.Type> scmTypesByName = Map.of(
            "bitbucket", ScmConfiguration.Type.BITBUCKET,
            "github", ScmConfiguration.Type.GITHUB,
            "gitlab", ScmConfiguration.Type.GITLAB,
            "stash", ScmConfiguration.Type.BITBUCKET
    );
    
    private final DxConfiguration dxConfiguration;
    
    public Repository toRepository(RepositoryArtifact repoArtifact) {
        ScmConfiguration.Type type;
        
        if (dxConfiguration.getScm() == null) {
            type = detectType(repoArtifact.getRepositoryInput().getOrigin());
        } else {
            // Configured entries are tried in list order by plain, case-sensitive prefix match on
            // the origin, and the first hit wins. A narrower URL must therefore precede a broader
            // one sharing its prefix. With no match, or an empty list, host detection applies.
            type = dxConfiguration.getScm().stream()
                    .filter(configuration -> repoArtifact.getRepositoryInput().getOrigin().startsWith(configuration.getUrl()))
                    .map(ScmConfiguration::getType)
                    .findFirst()
                    .orElseGet(() -> detectType(repoArtifact.getRepositoryInput().getOrigin()));
        }

        // The switch expression has no default, so a new Type constant will not compile until it
        // is handled here.
        return switch (type) {
            case GITHUB -> toGitHubRepository(repoArtifact);
            case GITLAB -> toGitLabRepository(repoArtifact);
            case BITBUCKET -> toBitbucketRepository(repoArtifact);
            case BITBUCKET_CLOUD -> toBitbucketCloudRepository(repoArtifact);
        };
    }

    // Guesses the SCM type from well-known hosts, then from a host name fragment
    ScmConfiguration.Type detectType(String origin) {
        // Lowercasing makes both the host match and the fragment search case-insensitive. A null
        // origin throws NullPointerException here.
        String s = origin.toLowerCase();

        // Only an origin equal to the whole host hits these cases. For example,
        // "bitbucket.org/team" falls to the fragment search and yields BITBUCKET, not
        // BITBUCKET_CLOUD.
        return switch(s) {
            case "github.com" -> ScmConfiguration.Type.GITHUB;
            case "bitbucket.org" -> ScmConfiguration.Type.BITBUCKET_CLOUD;
            case "gitlab.com" -> ScmConfiguration.Type.GITLAB;
            default -> scmTypesByName.entrySet().stream()
                    .filter(entry -> s.contains(entry.getKey()))
                    .findFirst().map(Map.Entry::getValue)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown SCM with origin %s. Please add it to the configuration.".formatted(origin)));
        };
    }

    private GitHubRepository toGitHubRepository(RepositoryArtifact repoArtifact) {
        RepositoryInput input = repoArtifact.getRepositoryInput();
        // ingested holds epoch milliseconds read as UTC, so 0 becomes 1970-01-01T00:00Z.
        return GitHubRepository.newBuilder()
                               .branch(input.getBranch())
                               .changeset(repoArtifact.getChangeset())
                               .path(input.getPath())
                               .origin(input.getOrigin())
                               .ingested(Instant.ofEpochMilli(repoArtifact.getIngested()).atOffset(ZoneOffset.UTC))
                               .build();
    }

    private GitLabRepository toGitLabRepository(RepositoryArtifact repoArtifact) {
        RepositoryInput input = repoArtifact.getRepositoryInput();
        return GitLabRepository.newBuilder()
                               .branch(input.getBranch())
                               .changeset(repoArtifact.getChangeset())
                               .path(input.getPath())
                               .origin(input.getOrigin())
                               .ingested(Instant.ofEpochMilli(repoArtifact.getIngested()).atOffset(ZoneOffset.UTC))
                               .build();
    }

    private BitbucketRepository toBitbucketRepository(RepositoryArtifact repoArtifact) {
        RepositoryInput input = repoArtifact.getRepositoryInput();
        return BitbucketRepository.newBuilder()
                                  .branch(input.getBranch())
                                  .changeset(repoArtifact.getChangeset())
                                  .path(input.getPath())
                                  .origin(input.getOrigin())
                                  .ingested(Instant.ofEpochMilli(repoArtifact.getIngested()).atOffset(ZoneOffset.UTC))
                                  .build();
    }

    private BitbucketRepository toBitbucketCloudRepository(RepositoryArtifact repoArtifact) {
        RepositoryInput input = repoArtifact.getRepositoryInput();
        // Cloud origins produce the same BitbucketRepository type as server origins.
        return BitbucketRepository.newBuilder()
                .branch(input.getBranch())
                .changeset(repoArtifact.getChangeset())
                .path(input.getPath())
                .origin(input.getOrigin())
                .ingested(Instant.ofEpochMilli(repoArtifact.getIngested()).atOffset(ZoneOffset.UTC))
                .build();
    }

    public TypedRepositoryBuilder(final DxConfiguration configuration) {
        this.dxConfiguration = configuration;
    }
}
