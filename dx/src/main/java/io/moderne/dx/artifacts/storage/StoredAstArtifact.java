package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;

/**
 * A repository's stored build, as the artifact store hands it out.
 */
public interface StoredAstArtifact {
    RepositoryInput getRepositoryInput();

    String changeset();

    /**
     * Epoch milliseconds of the newest LST artifact of the build.
     */
    long ingested();
}
