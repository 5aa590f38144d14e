package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

import io.moderne.dx.artifacts.storage.StoredAstArtifact;

/**
 * Entries are matched by the full RepositoryInput, so the branch takes part. find returns null
 * when nothing is stored for that input.
 */
public interface AstArtifactStore {

    /**
     * Lists all artifacts in the store.
     *
     * @return All the artifact in the store
     */
    Collection<StoredAstArtifact> list();

    /**
     * Find whether a repository input has already been processed and LST artifact stored.
     *
     * @param repositoryInput the repository input including a branch
     * @return The artifact if it already exists
     */
    @Nullable
    StoredAstArtifact find(RepositoryInput repositoryInput);
}
