/*
 * Runs the application twice against one storage folder. The first run syncs a single LST jar from
 * a local repository server and waits until latestBuild answers. The server is then stopped, and a
 * second run with the same properties map must return that jar's build id. server.port 0 gives
 * each run a free port, which client reads back from the running context.
 */
package io.moderne.dx.artifacts;

import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.Application;
import io.moderne.dx.GraphQlClient;
import io.moderne.dx.TestConfigurationDirectory;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.RepositoryServer;

import static io.moderne.dx.artifacts.LstJars.scm;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * With storage enabled, the synced builds are read from disk after a restart, when the repository
 * server no longer answers.
 */
class StorageRestartTest extends TestConfigurationDirectory {
    /**
     * Asks for the repository that the jar's scm.properties describe, so the origin, path and
     * branch here must match the scm call below.
     */
    static final String LATEST_BUILD = "{ latestBuild(repositoryInput: {origin: \"github.com\", path: \"acme/app\", branch: \"main\"}) { buildId } }";

    @TempDir
    Path folder;

    @Test
    void aRestartAnswersFromStorage() throws Exception {
        // The lst-local folder name matches the repo named in the astQueryFilters entry below.
        LstJars.write(folder.resolve("served/lst-local/com/example/app/1.0/app-1.0-ast.jar"), Instant.parse("2024-03-01T10:00:00Z"),
                scm("github.com", "acme/app", "main", "b1"));
        HttpServer server = RepositoryServer.start(folder.resolve("served"), 0);
        Map<String, Object> properties = Map.of(
                "server.port", "0",
                "moderne.dx.artifactory[0].url", "http://localhost:" + server.getAddress().getPort(),
                "moderne.dx.artifactory[0].astQueryFilters[0]", "\"repo\":\"lst-local\"",
                "moderne.dx.artifactory[0].skipValidateConnectivity", "true",
                "moderne.dx.artifactSync.intervalSeconds", "3600",
                "moderne.dx.storage.enabled", "true",
                "moderne.dx.storage.path", folder.resolve("storage").toString());

        try (ConfigurableApplicationContext first = new SpringApplicationBuilder(Application.class).properties(properties).run()) {
            GraphQlClient client = client(first);
            Instant deadline = Instant.now().plus(Duration.ofMinutes(1));
            // Polls every 200 ms and fails once a minute has passed; latestBuild stays null until
            // the first sync has read the jar.
            while (client.query(LATEST_BUILD).at("/data/latestBuild").isNull()) {
                assertThat(Instant.now()).as("first sync").isBefore(deadline);
                Thread.sleep(200);
            }
        } finally {
            // The server stops before the restart, so the second run cannot reach it and can only
            // find b1 in the storage folder.
            server.stop(0);
        }

        // There is no waiting here: the build must be answerable as soon as the restarted context
        // is up.
        try (ConfigurableApplicationContext restarted = new SpringApplicationBuilder(Application.class).properties(properties).run()) {
            assertThat(client(restarted).query(LATEST_BUILD).at("/data/latestBuild/buildId").asText()).isEqualTo("b1");
        }
    }

    /**
     * Reads the port that this context actually bound, since server.port 0 gives each run a
     * different one.
     */
    static GraphQlClient client(ConfigurableApplicationContext context) {
        return new GraphQlClient("http://localhost:" + context.getEnvironment().getProperty("local.server.port"));
    }
}
