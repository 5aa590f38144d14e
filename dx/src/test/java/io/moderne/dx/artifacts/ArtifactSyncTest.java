/*
 * Starts the service against two repositories served from a temporary folder. One is a Maven
 * repository; the other, configured as artifactory, is filtered to lst-local. Together they hold
 * LST jars with and without scm.properties. Before each test it waits until the sync that runs at
 * startup has recorded four jars. The tests then check through GraphQL the latest build of each
 * repository, the token-guarded diagnostics, the Bitbucket path handling, and the paging of the
 * "All" organization's repositories. The sync interval is 3600 seconds; the last-ordered test
 * writes more jars and runs a second sync itself through the autowired ArtifactIndexer. Output
 * capture lets that test find the log line for the jar that has no scm.properties.
 */
package io.moderne.dx.artifacts;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.GraphQlClient;
import io.moderne.dx.TestConfigurationDirectory;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.RepositoryServer;

import static io.moderne.dx.artifacts.LstJars.scm;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The LST artifact sync through the running service, with a Maven repository and an Artifactory
 * served by the stand-in. The sync runs once at start; the test that adds jars runs it again.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class ArtifactSyncTest extends TestConfigurationDirectory {
    /**
     * The base time of the github build b1: app at T0 and app-mod at T0 plus 300 seconds.
     */
    static final Instant T0 = Instant.parse("2024-03-01T10:00:00Z");
    /**
     * The repository input of acme/app on main, reused by several queries.
     */
    static final String GITHUB = "{origin: \"github.com\", path: \"acme/app\", branch: \"main\"}";

    @TempDir
    static Path folder;
    static HttpServer maven;
    static HttpServer artifactory;

    @LocalServerPort
    int port;
    @Autowired
    ArtifactIndexer indexer;
    @Autowired
    LstMetadataRepository lstMetadataRepository;
    GraphQlClient client;

    /**
     * The jars are written and both servers started here, before the context exists, so the sync
     * at startup sees them. Five jars are written; four carry scm properties (app, app-mod, gl,
     * bb), which is the count that awaitFirstSync waits for.
     */
    @DynamicPropertySource
    static void repositories(DynamicPropertyRegistry registry) throws IOException {
        Path mavenFolder = folder.resolve("maven");
        LstJars.write(mavenFolder.resolve("com/example/app/1.0/app-1.0-ast.jar"), T0, scm("github.com", "acme/app", "main", "b1"));
        LstJars.write(mavenFolder.resolve("com/example/app-mod/1.0/app-mod-1.0-ast.jar"), T0.plusSeconds(300), scm("github.com", "acme/app", "main", "b1"));
        // This jar has no scm properties: it counts among the listed updates but records no
        // repository.
        LstJars.write(mavenFolder.resolve("com/example/noscm/1.0/noscm-1.0-ast.jar"), Instant.parse("2024-03-02T10:00:00Z"));
        Path artifactoryFolder = folder.resolve("artifactory");
        LstJars.write(artifactoryFolder.resolve("lst-local/com/example/gl/1.0/gl-1.0-ast.jar"), Instant.parse("2024-03-03T09:00:00Z"), scm("gitlab.com", "group/proj", "main", "g1"));
        // Dropping the weight= line leaves this build without a weight, which latestBuild reports
        // as 0; the jar's -lst suffix is still picked up.
        LstJars.write(artifactoryFolder.resolve("lst-local/com/example/bb/1.0/bb-1.0-lst.jar"), Instant.parse("2024-03-04T10:00:00Z"),
                Arrays.stream(scm("bitbucket.example.com", "scm/proj/repo", "master", "bb1")).filter(line -> !line.startsWith("weight=")).toArray(String[]::new));
        // The servers must be running before the suppliers below read their ports.
        maven = RepositoryServer.start(mavenFolder, 0);
        artifactory = RepositoryServer.start(artifactoryFolder, 0);

        registry.add("moderne.dx.token[0]", () -> "secret");
        registry.add("moderne.dx.scm[0].type", () -> "Bitbucket");
        registry.add("moderne.dx.scm[0].baseUrl", () -> "https://bitbucket.example.com");
        registry.add("moderne.dx.maven[0].url", () -> "http://localhost:" + maven.getAddress().getPort());
        registry.add("moderne.dx.maven[0].localRepository", () -> folder.resolve("local").toString());
        registry.add("moderne.dx.artifactory[0].url", () -> "http://localhost:" + artifactory.getAddress().getPort());
        // The filter is a JSON fragment naming lst-local, the top folder of the jars in the
        // artifactory folder.
        registry.add("moderne.dx.artifactory[0].astQueryFilters[0]", () -> "\"repo\":\"lst-local\"");
        registry.add("moderne.dx.artifactSync.intervalSeconds", () -> "3600");
    }

    @AfterAll
    static void stop() {
        maven.stop(0);
        artifactory.stop(0);
    }

    /**
     * A new client is built for each test because the port is injected per instance.
     */
    @BeforeEach
    void awaitFirstSync() throws InterruptedException {
        client = new GraphQlClient("http://localhost:" + port);
        Instant deadline = Instant.now().plus(Duration.ofMinutes(1));
        // the sync started with the service has recorded the four LST jars with scm.properties
        while (client.query("{ artifactDiagnostics { ingestedRepositories { edges { node { asts { location } } } } } }", "Authorization", "Bearer secret")
                       .findValues("location").size() < 4) {
            assertThat(Instant.now()).as("first sync").isBefore(deadline);
            Thread.sleep(200);
        }
    }

    @Test
    @Order(Order.DEFAULT + 1) // adds jars, so after the other tests
    void syncRecordsTheLatestBuildOfEachRepository(CapturedOutput output) {
        // Before the second sync, b1 is the latest build and holds both of its jars.
        JsonNode build = client.query("{ latestBuild(repositoryInput: " + GITHUB + ") { buildId asts { location } } }").at("/data/latestBuild");
        assertThat(build.at("/buildId").asText()).isEqualTo("b1");
        assertThat(build.findValuesAsText("location")).containsExactlyInAnyOrder("com.example:app:jar:ast:1.0", "com.example:app-mod:jar:ast:1.0");

        // a newer build replaces b1, an older one is skipped
        Path mavenFolder = folder.resolve("maven");
        try {
            LstJars.write(mavenFolder.resolve("com/example/app/2.0/app-2.0-ast.jar"), Instant.parse("2024-03-05T10:00:00Z"), scm("github.com", "acme/app", "main", "b2"));
            LstJars.write(mavenFolder.resolve("com/example/app/0.9/app-0.9-ast.jar"), T0.plusSeconds(60), scm("github.com", "acme/app", "main", "b0"));
            // the Artifactory search answers in pages of 10,000: 20,000 other files sort before
            // the jars, so this one comes on the third page
            Path others = Files.createDirectories(folder.resolve("artifactory/lst-local/aaa"));
            for (int i = 0; i < 20_000; i++) {
                Files.createFile(others.resolve("file-" + i + ".txt"));
            }
            LstJars.write(folder.resolve("artifactory/lst-local/com/example/third/1.0/third-1.0-ast.jar"), Instant.parse("2024-03-06T10:00:00Z"), scm("github.com", "acme/third", "main", "t1"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // sync returns a Mono; block waits at most one minute for it to complete.
        indexer.sync().block(Duration.ofMinutes(1));

        build = client.query("{ latestBuild(repositoryInput: " + GITHUB + ") { buildId asts { location } } }").at("/data/latestBuild");
        assertThat(build.at("/buildId").asText()).isEqualTo("b2");
        // Only the 2.0 jar is listed: b2 replaced b1, so the two b1 jars are no longer part of the
        // latest build.
        assertThat(build.findValuesAsText("location")).containsExactly("com.example:app:jar:ast:2.0");
        // The third jar is found even though 20,000 files sort before it.
        assertThat(client.query("{ latestBuild(repositoryInput: {origin: \"github.com\", path: \"acme/third\", branch: \"main\"}) { buildId } }")
                .at("/data/latestBuild/buildId").asText()).isEqualTo("t1");
        // the next sync lists from the newest artifact seen, not from the last one recorded
        assertThat(lstMetadataRepository.getLastLstTime(URI.create("http://localhost:" + maven.getAddress().getPort())))
                .isEqualTo(ZonedDateTime.parse("2024-03-05T10:00:00Z"));
        // The noscm jar, written with no scm properties, is logged rather than recorded.
        assertThat(output).contains("No scm.properties found in AST artifact com.example:noscm:jar:ast:1.0");
    }

    @Test
    void artifactDiagnosticsNeedsATokenAndShowsUpdatesAndBuilds() {
        // Without a header and with a wrong token, the error message is the same.
        assertThat(client.query("{ artifactDiagnostics { repositoryCount } }").at("/errors/0/message").asText())
                .isEqualTo("Invalid token or unauthorized.");
        assertThat(client.query("{ artifactDiagnostics { repositoryCount } }", "Authorization", "Bearer wrong").at("/errors/0/message").asText())
                .isEqualTo("Invalid token or unauthorized.");

        JsonNode diagnostics = client.query("""
                { artifactDiagnostics {
                    repositoryCount
                    all: listUpdates { count }
                    recent: listUpdates(modifiedAfter: "2024-03-03T12:00:00Z") { count edges { node { url location timestamp } } }
                    github: ingestedRepositories(repositoryFilter: %s) { edges { node { origin path buildId changeset weight asts { location } } } }
                    older: ingestedRepositories(olderThan: "2024-03-03T12:00:00Z") { count edges { node { path } } }
                } }""".formatted(GITHUB), "Authorization", "Bearer secret").at("/data/artifactDiagnostics");
        // Three repositories: acme/app, whose two b1 jars count once, group/proj and the bitbucket
        // repository.
        assertThat(diagnostics.at("/repositoryCount").asInt()).isEqualTo(3);
        // All five jars are listed as updates, including the one with no scm properties.
        assertThat(diagnostics.at("/all/count").asInt()).isEqualTo(5);
        // The modifiedAfter bound lies between the gl jar's time and the bb jar's time, so only
        // the bb jar is newer.
        assertThat(diagnostics.at("/recent/count").asInt()).isEqualTo(1);
        assertThat(diagnostics.at("/recent/edges/0/node/location").asText()).isEqualTo("lst-local/com/example/bb/1.0/bb-1.0-lst.jar");
        assertThat(diagnostics.at("/recent/edges/0/node/timestamp").asText()).isEqualTo("2024-03-04T10:00:00.000Z");
        assertThat(diagnostics.at("/github/edges").size()).isEqualTo(1);
        assertThat(diagnostics.at("/github/edges/0/node/changeset").asText()).isEqualTo("b1-change");
        assertThat(diagnostics.at("/github/edges/0/node/asts").size()).isEqualTo(2);
        // The same bound used as olderThan keeps acme/app and group/proj and drops the bitbucket
        // build.
        assertThat(diagnostics.at("/older").findValuesAsText("path")).containsExactlyInAnyOrder("acme/app", "group/proj");
        assertThat(diagnostics.at("/older/count").asInt()).isEqualTo(2);
    }

    @Test
    void latestBuildOfARepository() {
        // the Bitbucket server's scm/ path prefix is dropped; its build has no weight
        JsonNode build = client.query("""
                { latestBuild(repositoryInput: {origin: "bitbucket.example.com", path: "proj/repo", branch: "master"}) {
                    path buildId weight ingested buildPluginName asts { url location } } }""").at("/data/latestBuild");
        assertThat(build.at("/buildId").asText()).isEqualTo("bb1");
        // Zero because the weight line was removed from this jar's scm properties.
        assertThat(build.at("/weight").asLong()).isZero();
        // ingested is the timestamp of the bb jar.
        assertThat(build.at("/ingested").asText()).isEqualTo("2024-03-04T10:00:00.000Z");
        assertThat(build.at("/buildPluginName").asText()).isEqualTo("gradle");
        // The AST url is the base address of the server it was found on, here the artifactory one.
        assertThat(build.at("/asts/0/url").asText()).isEqualTo("http://localhost:" + artifactory.getAddress().getPort());
        // An unknown repository gives a JSON null for latestBuild, not an error.
        assertThat(client.query("{ latestBuild(repositoryInput: {origin: \"github.com\", path: \"acme/other\"}) { buildId } }")
                .at("/data/latestBuild").isNull()).isTrue();
    }

    @Test
    void theAllOrganizationPagesTheSyncedRepositoriesByType() {
        // The %s slot takes the after argument: empty for the first page, the endCursor for the
        // second. With three repositories and first: 2, the pages hold 2 and 1.
        String query = """
                { organization(id: "All") { statistics { repositories } repositoriesPages(first: 2%s, filter: {}) {
                    count pageInfo { hasNextPage endCursor } edges { node { __typename
                    ... on GitHubRepository { ingested } ... on GitLabRepository { ingested } ... on BitbucketRepository { ingested } } } } } }""";
        JsonNode first = client.query(query.formatted("")).at("/data/organization");
        assertThat(first.at("/statistics/repositories").asInt()).isEqualTo(3);
        assertThat(first.at("/repositoriesPages/count").asInt()).isEqualTo(3);
        assertThat(first.at("/repositoriesPages/edges").size()).isEqualTo(2);
        assertThat(first.at("/repositoriesPages/pageInfo/hasNextPage").asBoolean()).isTrue();
        JsonNode second = client.query(query.formatted(", after: \"" + first.at("/repositoriesPages/pageInfo/endCursor").asText() + "\""))
                .at("/data/organization/repositoriesPages");
        assertThat(second.at("/edges").size()).isEqualTo(1);
        assertThat(second.at("/pageInfo/hasNextPage").asBoolean()).isFalse();

        // The __typename values of both pages together show one repository per type.
        Set<String> types = new HashSet<>(first.findValuesAsText("__typename"));
        types.addAll(second.findValuesAsText("__typename"));
        assertThat(types).containsExactlyInAnyOrder("GitHubRepository", "GitLabRepository", "BitbucketRepository");
        // The ingested counts equal the page sizes, so every node, whatever its type, carries
        // ingested.
        assertThat(first.findValues("ingested")).hasSize(2);
        assertThat(second.findValues("ingested")).hasSize(1);
    }
}
