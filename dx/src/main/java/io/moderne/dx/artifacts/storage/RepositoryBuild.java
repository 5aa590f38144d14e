package io.moderne.dx.artifacts.storage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.artifacts.RepositoryArtifact;

import java.util.ArrayList;
import java.util.List;


/**
 * The latest build of a repository with its LST artifacts; ingested is the newest artifact's
 * lastModified in epoch milliseconds.
 */
public record RepositoryBuild(RepositoryInput repository,
                              String buildId,
                              long weight,
                              String buildPluginName,
                              String buildPluginVersion,
                              String changeset,
                              long ingested,
                              List<AstArtifact> asts) implements StoredAstArtifact {

    public static RepositoryBuild from(RepositoryArtifact repoArtifact) {
        // A build without a weight weighs 0, as the GraphQL RepositoryBuild shows it.
        return new RepositoryBuild(repoArtifact.getRepositoryInput(), repoArtifact.getBuildId(),
                repoArtifact.getWeight() == null ? 0 : repoArtifact.getWeight(),
                repoArtifact.getBuildPluginName(), repoArtifact.getBuildPluginVersion(), repoArtifact.getChangeset(),
                repoArtifact.getArtifact().lastModified(), List.of(repoArtifact.getArtifact()));
    }

    public RepositoryBuild withArtifact(AstArtifact artifact) {
        // A sync that lists the same artifact again adds nothing.
        if (asts.contains(artifact)) {
            return this;
        }
        List<AstArtifact> withArtifact = new ArrayList<>(asts);
        withArtifact.add(artifact);
        return new RepositoryBuild(repository, buildId, weight, buildPluginName, buildPluginVersion, changeset,
                Math.max(ingested, artifact.lastModified()), withArtifact);
    }

    @Override
    @JsonIgnore
    public RepositoryInput getRepositoryInput() {
        return repository;
    }
}
