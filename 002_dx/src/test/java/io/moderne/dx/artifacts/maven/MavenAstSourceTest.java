/*
 * Tests that MavenAstSource lists the ast-classified jars of a Maven repository served over HTTP
 * and filters them by modification time. Three jars are written under the served folder: two -ast
 * jars with different timestamps and one plain jar. The source points at the server and uses a
 * local repository inside the temp folder. It is queried with null, which lists both ast jars, and
 * with a time between the two timestamps, which lists only the newer jar with its repository URI
 * and last-modified millis.
 */
package io.moderne.dx.artifacts.maven;

import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.artifacts.AstArtifact2;
import io.moderne.dx.artifacts.LstJars;
import io.moderne.dx.artifacts.RepositoryTypeFinder;
import io.moderne.dx.config.MavenConfiguration;

import java.net.URL;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.GitRemote;

import reactor.core.scheduler.Schedulers;

import stubs.RepositoryServer;

import static io.moderne.dx.artifacts.LstJars.scm;
import static org.assertj.core.api.Assertions.assertThat;

class MavenAstSourceTest {
    @TempDir
    Path folder;

    @Test
    void listsTheAstJarsOfTheIndexModifiedSinceTheTime() throws Exception {
        LstJars.write(folder.resolve("served/com/example/old/1.0/old-1.0-ast.jar"), Instant.parse("2024-03-01T10:00:00Z"), scm("github.com", "acme/old", "main", "b1"));
        LstJars.write(folder.resolve("served/com/example/new/1.0/new-1.0-ast.jar"), Instant.parse("2024-03-05T10:00:00Z"), scm("github.com", "acme/new", "main", "b1"));
        // A plain jar without the ast classifier, so the assertions below show that it is left out
        // of every listing.
        LstJars.write(folder.resolve("served/com/example/new/1.0/new-1.0.jar"), Instant.parse("2024-03-05T10:00:00Z"));
        HttpServer server = RepositoryServer.start(folder.resolve("served"), 0);
        try {
            MavenConfiguration configuration = new MavenConfiguration();
            configuration.setUrl(new URL("http://localhost:" + server.getAddress().getPort()));
            configuration.setLocalRepository(folder.resolve("local").toString());
            MavenAstSource source = new MavenAstSource(configuration, Schedulers.boundedElastic(), new RepositoryTypeFinder(new GitRemote.Parser()));

            // The coordinates come from the served path, e.g. com/example/old/1.0/old-1.0-ast.jar
            // becomes com.example:old:jar:ast:1.0. With null as the time, both ast jars are
            // listed, in any order.
            assertThat(source.listAstArtifacts(null).map(AstArtifact2::coordinates).collectList().block())
                    .containsExactlyInAnyOrder("com.example:old:jar:ast:1.0", "com.example:new:jar:ast:1.0");
            // The cut-off lies between the two write times, so only the new jar remains. The third
            // field of the expected artifact is that jar's modification time in epoch
            // milliseconds.
            assertThat(source.listAstArtifacts(ZonedDateTime.parse("2024-03-04T10:00:00Z")).collectList().block())
                    .containsExactly(new AstArtifact2(configuration.getUri(), "com.example:new:jar:ast:1.0", Instant.parse("2024-03-05T10:00:00Z").toEpochMilli()));
        } finally {
            server.stop(0);
        }
    }
}
