/*
 * Tests that MVStoreKeyValueStore keeps RepositoryInput keys and RepositoryBuild values after the
 * store is closed and reopened on the same folder and map name. Two keys that differ only in a set
 * versus a null branch get different builds. A new store on the same file must then return equal
 * values for freshly built equal keys, null for an unknown branch, and both entries from values().
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifact2;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class KeyValueStoreTest {
    @TempDir
    Path folder;

    @Test
    void repositoryInputKeysFindTheirBuildsInAReopenedFile() {
        RepositoryInput withBranch = new RepositoryInput("github.com", "acme/app", "main");
        RepositoryInput withoutBranch = new RepositoryInput("github.com", "acme/app", null);
        RepositoryBuild build = new RepositoryBuild(withBranch, "b1", 0, "gradle", "1.0", "c1", 1000,
                List.of(new AstArtifact2(URI.create("http://localhost:8081"), "com.example:app:jar:ast:1.0", 1000)));

        MVStoreKeyValueStore<RepositoryInput, RepositoryBuild> store = new MVStoreKeyValueStore<>(folder, "builds", RepositoryInput.class, RepositoryBuild.class);
        store.put(withBranch, build);
        // The null-branch key gets a build with a second artifact, so after the reopen its entry
        // can be told apart from the main-branch one by its two asts.
        store.put(withoutBranch, build.withArtifact(new AstArtifact2(URI.create("http://localhost:8081"), "com.example:lib:jar:ast:1.0", 2000)));
        // Closed before the second store opens, so the reopened store has to find the entries in
        // the file and not in the first instance's memory.
        store.close();

        MVStoreKeyValueStore<RepositoryInput, RepositoryBuild> reopened = new MVStoreKeyValueStore<>(folder, "builds", RepositoryInput.class, RepositoryBuild.class);
        try {
            // Looks up with new RepositoryInput instances, so a match rests on key equality,
            // including a null branch, and not on identity.
            assertThat(reopened.get(new RepositoryInput("github.com", "acme/app", "main"))).isEqualTo(build);
            assertThat(reopened.get(new RepositoryInput("github.com", "acme/app", null)).asts()).hasSize(2);
            assertThat(reopened.get(new RepositoryInput("github.com", "acme/app", "dev"))).isNull();
            assertThat(reopened.values()).hasSize(2);
        } finally {
            reopened.close();
        }
    }
}
