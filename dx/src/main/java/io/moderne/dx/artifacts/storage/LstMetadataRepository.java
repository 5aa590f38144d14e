/*
 * Tracks recorded LST artifacts in two key-value stores: the newest modification time for each
 * artifact URI, and the current build for each repository input. It also serves those builds as
 * stored AST artifacts. recordArtifact writes to both stores, getLastLstTime reads the first
 * store, and the find and list methods read the second.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifactStore;
import io.moderne.dx.artifacts.RepositoryArtifact;
import io.moderne.dx.config.DxConfiguration;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LstMetadataRepository implements AstArtifactStore {

    private final Instant since;
    private final KeyValueStore<URI, Instant> latestLstStore;
    private final KeyValueStore<RepositoryInput, RepositoryBuild> repositoryBuildStore;

    LstMetadataRepository(DxConfiguration dxConfiguration,
                          KeyValueStore<URI, Instant> latestLstStore,
                          KeyValueStore<RepositoryInput, RepositoryBuild> repositoryBuildStore) {
        // The configured sync day taken at 00:00 UTC; getLastLstTime falls back to it for URIs
        // with no recorded artifact.
        this.since = dxConfiguration.getArtifactSyncSince().atStartOfDay(ZoneOffset.UTC).toInstant();
        this.latestLstStore = latestLstStore;
        this.repositoryBuildStore = repositoryBuildStore;
    }

    public ZonedDateTime getLastLstTime(URI repositoryUrl) {
        return latestLstStore.get(repositoryUrl, since).atZone(ZoneOffset.UTC);
    }

    public void recordArtifact(RepositoryArtifact repoArtifact) {
        // Keeps the larger of the stored time and the artifact's lastModified, read as epoch
        // millis, so an older artifact never moves the time back. For example, stored 2000 and
        // artifact 1500 leaves 2000.
        latestLstStore.compute(repoArtifact.getArtifact().uri(), (uri, instant) -> {
            Instant modified = Instant.ofEpochMilli(repoArtifact.getArtifact().lastModified());
            if (instant == null) {
                return modified;
            }
            return modified.isAfter(instant)? modified : instant;
        });

        RepositoryBuild existingBuild = repositoryBuildStore.get(repoArtifact.getRepositoryInput());
        if (existingBuild != null) {
            // With the same build id, the artifact is added to the existing build. With a
            // different build id, the new build replaces the old one only when the artifact's
            // lastModified is greater than the stored ingested value. For example, ingested 1000
            // with lastModified 1200 replaces it, while 900 is skipped.
            if (existingBuild.buildId().equals(repoArtifact.getBuildId())) {
                log.trace("Found another LST for repo {}@{}", repoArtifact.getRepositoryInput().getPath(), repoArtifact.getRepositoryInput().getBranch());
                repositoryBuildStore.put(repoArtifact.getRepositoryInput(), existingBuild.withArtifact(repoArtifact.getArtifact()));
            } else if (existingBuild.ingested() < repoArtifact.getArtifact().lastModified()) {
                log.trace("Updating LST for repo {}@{}", repoArtifact.getRepositoryInput().getPath(), repoArtifact.getRepositoryInput().getBranch());
                repositoryBuildStore.put(repoArtifact.getRepositoryInput(), RepositoryBuild.from(repoArtifact));
            } else {
                log.trace("Skip older LST for repo {}@{}", repoArtifact.getRepositoryInput().getPath(), repoArtifact.getRepositoryInput().getBranch());

            }
        } else {
            log.trace("New LST for repo {}@{}", repoArtifact.getRepositoryInput().getPath(), repoArtifact.getRepositoryInput().getBranch());
            repositoryBuildStore.put(repoArtifact.getRepositoryInput(), RepositoryBuild.from(repoArtifact));
        }
    }

    /**
     * Decodes every stored build just to count them.
     */
    public Long countBuilds() {
        return (long) findAllBuilds().size();
    }

    public Collection<RepositoryBuild> findAllBuilds() {
        return repositoryBuildStore.values().toList();
    }

    public @Nullable RepositoryBuild findLatestBuild(RepositoryInput repositoryInput) {
        return repositoryBuildStore.get(repositoryInput);
    }

    @Override
    public Collection<StoredAstArtifact> list() {
        // Copied into an unmodifiable list so it can be returned as a collection of
        // StoredAstArtifact.
        return List.copyOf(findAllBuilds());
    }

    @Override
    public @Nullable StoredAstArtifact find(RepositoryInput repositoryInput) {
        return findLatestBuild(repositoryInput);
    }
}
