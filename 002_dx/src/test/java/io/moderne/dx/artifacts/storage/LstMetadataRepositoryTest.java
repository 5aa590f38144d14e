/*
 * Tests how LstMetadataRepository merges recorded artifacts into one latest build per repository
 * input. It is built over two in-memory stores, one for the latest LST time per repository URI and
 * one for builds per input. Artifacts with the same build id are appended to that build. An
 * artifact of an older build is skipped, and one of a newer build replaces the build and its
 * artifacts. The repository also keeps the newest artifact time seen per repository URI for the
 * next sync.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifact2;
import io.moderne.dx.artifacts.RepositoryArtifact;
import io.moderne.dx.config.DxConfiguration;

import java.net.URI;
import java.time.Instant;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class LstMetadataRepositoryTest {
    static final URI REPOSITORY = URI.create("http://localhost:8081");
    static final RepositoryInput INPUT = new RepositoryInput("github.com", "acme/app", "main");

    /**
     * JUnit's default lifecycle creates a new test instance per method, so each test starts with
     * empty stores. The configuration is built with all nine arguments null.
     */
    LstMetadataRepository repository = new LstMetadataRepository(
            new DxConfiguration(null, null, null, null, null, null, null, null, null),
            new InMemoryKeyValueStore<>("latest-lst", URI.class, Instant.class),
            new InMemoryKeyValueStore<>("repository-builds", RepositoryInput.class, RepositoryBuild.class));

    @Test
    void sameBuildAddsAnArtifactNewerBuildReplacesOlderBuildIsSkipped() {
        // Both artifacts belong to b1, so they are listed in recording order. ingested keeps the
        // larger time: 2000 then 1000 gives 2000, not the 1000 recorded last.
        repository.recordArtifact(artifact("b1", "app:1", 2000));
        repository.recordArtifact(artifact("b1", "app-mod:1", 1000));
        RepositoryBuild build = repository.findLatestBuild(new RepositoryInput("github.com", "acme/app", "main"));
        assertThat(build.buildId()).isEqualTo("b1");
        assertThat(build.asts()).extracting(AstArtifact2::coordinates).containsExactly("app:1", "app-mod:1");
        assertThat(build.ingested()).isEqualTo(2000);

        // b0 counts as older than b1 and is skipped, so b1 and its two artifacts stay in place.
        repository.recordArtifact(artifact("b0", "app:0", 1500));
        assertThat(repository.findLatestBuild(INPUT).buildId()).isEqualTo("b1");

        // b2 replaces b1 wholly, so only app:2 is left.
        repository.recordArtifact(artifact("b2", "app:2", 3000));
        build = repository.findLatestBuild(INPUT);
        assertThat(build.buildId()).isEqualTo("b2");
        assertThat(build.asts()).extracting(AstArtifact2::coordinates).containsExactly("app:2");
        // Still one build, because builds are keyed by the single repository input. The newest
        // time seen, 3000 ms, is three seconds after the epoch.
        assertThat(repository.countBuilds()).isEqualTo(1);

        // the next sync lists from the newest artifact seen, not from the last one recorded
        assertThat(repository.getLastLstTime(REPOSITORY)).isEqualTo(ZonedDateTime.parse("1970-01-01T00:00:03Z"));
    }

    /**
     * Builds an artifact of INPUT on REPOSITORY. The change id is derived from the build id, e.g.
     * "b1" gives "b1-change", and the remaining fields are fixed.
     */
    static RepositoryArtifact artifact(String buildId, String coordinates, long lastModified) {
        return new RepositoryArtifact(INPUT, buildId, buildId + "-change", 10L, "gradle", "1.0",
                new AstArtifact2(REPOSITORY, coordinates, lastModified));
    }
}
