/*
 * Runs the application with organizations taken from a CSV file, together with a local repository
 * server that serves one jar at the start. Artifact sync runs every second, so a jar written later
 * by a test gets picked up. The tests check the parent chain, subtree queries, repository paging,
 * a jar added after the start, and two bad configurations. Those bad configurations run in
 * separate processes that must exit with the expected message.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.GraphQlClient;
import io.moderne.dx.ServiceProcess;
import io.moderne.dx.TestConfigurationDirectory;
import io.moderne.dx.artifacts.LstJars;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.RepositoryServer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OrganizationsFromCsvTest extends TestConfigurationDirectory {
    /**
     * Static so that the folder exists when the static property source runs, and so that all tests
     * share one served folder.
     */
    @TempDir
    static Path folder;
    static HttpServer repository;

    @LocalServerPort
    int port;
    GraphQlClient client;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        // Only acme/app gets a jar at the start; acme/lib gets its jar later in
        // aBuildSyncedAfterTheStartShowsAfterARefresh.
        LstJars.write(folder.resolve("repo/com/example/app/1.0/app-1.0-ast.jar"), Instant.now(), LstJars.scm("github.com", "acme/app", "main", "b1"));
        repository = RepositoryServer.start(folder.resolve("repo"), 0);
        // The file contains a blank line and lists acme/app under two organizations. Its last line
        // gives only one organization and no parent column, which is still enough, unlike the
        // three-field line refused further down.
        Path csv = Files.writeString(folder.resolve("repos.csv"), """
                origin,path,branch,organization,parent
                github.com,acme/app,main,Backend,Engineering
                github.com,acme/lib,main,Frontend,Engineering

                github.com,acme/app,main,Frontend,Engineering
                gitlab.com,acme/tools,main,Engineering
                """);
        registry.add("moderne.dx.organization.reposCsv", csv::toString);
        registry.add("moderne.dx.maven[0].url", () -> "http://localhost:" + repository.getAddress().getPort());
        registry.add("moderne.dx.maven[0].localRepository", () -> folder.resolve("m2").toString());
        // A one-second interval lets a jar written during a test be synced well within the
        // one-minute awaits.
        registry.add("moderne.dx.artifactSync.intervalSeconds", () -> "1");
    }

    @AfterAll
    static void stop() {
        repository.stop(0);
    }

    @BeforeEach
    void client() {
        client = new GraphQlClient("http://localhost:" + port);
    }

    @Test
    void organizationsCarryTheirParentChainAndDefaultCommitOptions() {
        // No auth header is sent, and the query still lists the organizations from the CSV.
        JsonNode organizations = client.query("{ organizations { id name commitOptions parent { id } } }").at("/data/organizations");
        assertThat(organizations.findValuesAsText("id")).contains("Engineering", "Backend", "Frontend");
        for (JsonNode organization : organizations) {
            assertThat(organization.at("/commitOptions").size()).isEqualTo(5);
            // asText(null) yields null when parent is absent, so Engineering must have no parent
            // and every other organization must have Engineering as its parent.
            assertThat(organization.at("/parent/id").asText(null)).isEqualTo(organization.at("/id").asText().equals("Engineering") ? null : "Engineering");
        }
        assertThat(client.query("{ organization(id: \"Engineering\") { name parent { id } } }").at("/data/organization/name").asText()).isEqualTo("Engineering");
        // The organizations query with an id returns that organization's subtree: Engineering with
        // both children, while Frontend has no children of its own.
        assertThat(client.query("{ organizations(id: \"Engineering\") { id } }").at("/data/organizations").findValuesAsText("id"))
                .containsExactlyInAnyOrder("Engineering", "Backend", "Frontend");
        assertThat(client.query("{ organizations(id: \"Frontend\") { id } }").at("/data/organizations").findValuesAsText("id")).containsExactly("Frontend");
        assertThat(client.query("{ organization(id: \"Sales\") { id } }").at("/errors/0/extensions/errorType").asText()).isEqualTo("NOT_FOUND");
    }

    @Test
    void repositoriesOfAParentAreListedOncePagedAndFilteredByIngestion() {
        // Syncing runs in the background, so each attempt refreshes again until Backend counts its
        // one repository.
        await().atMost(Duration.ofMinutes(1)).untilAsserted(() -> {
            client.query("mutation { refreshOrganizations }");
            assertThat(client.query("{ organization(id: \"Backend\") { repositoriesPages { count } } }")
                    .at("/data/organization/repositoriesPages/count").asInt()).isEqualTo(1);
        });
        JsonNode organization = client.query("""
                { organization(id: "Engineering") {
                    statistics { repositories }
                    all: repositoriesPages(first: 2, filter: {showMissing: true}) { count pageInfo { hasNextPage endCursor } edges { node { path } } }
                    synced: repositoriesPages(filter: {showMissing: false}) { edges { node { __typename path ... on GitHubRepository { ingested } } } } } }""")
                .at("/data/organization");
        // Engineering covers acme/app, acme/lib and acme/tools, giving 3, and acme/app counts once
        // even though it sits under both Backend and Frontend.
        assertThat(organization.at("/statistics/repositories").asInt()).isEqualTo(3);
        assertThat(organization.at("/all/count").asInt()).isEqualTo(3);
        assertThat(organization.at("/all/edges").size()).isEqualTo(2);
        assertThat(organization.at("/all/pageInfo/hasNextPage").asBoolean()).isTrue();
        // The check uses contains rather than an exact match, because acme/lib is synced as well
        // if the test that adds its jar ran first.
        assertThat(organization.at("/synced/edges").findValuesAsText("path")).contains("acme/app").doesNotContain("acme/tools");
        assertThat(organization.at("/synced/edges/0/node/__typename").asText()).isEqualTo("GitHubRepository");
        assertThat(organization.at("/synced/edges/0/node/ingested").isTextual()).isTrue();

        // Continues after the first page of 2, so only 1 of the 3 repositories remains and there
        // is no further page.
        String after = organization.at("/all/pageInfo/endCursor").asText();
        JsonNode next = client.query("{ organization(id: \"Engineering\") { repositoriesPages(first: 2, after: \"" + after +
                                     "\", filter: {showMissing: true}) { edges { node { path } } pageInfo { hasNextPage } } } }")
                .at("/data/organization/repositoriesPages");
        assertThat(next.at("/edges").size()).isEqualTo(1);
        assertThat(next.at("/pageInfo/hasNextPage").asBoolean()).isFalse();
    }

    @Test
    void aBuildSyncedAfterTheStartShowsAfterARefresh() throws IOException {
        // Writes into the folder the running repository server already serves, so the next sync
        // can find this jar.
        LstJars.write(folder.resolve("repo/com/example/lib/1.0/lib-1.0-ast.jar"), Instant.now(), LstJars.scm("github.com", "acme/lib", "main", "b2"));
        await().atMost(Duration.ofMinutes(1)).untilAsserted(() -> {
            // Repeats the refresh until a sync has picked up the new jar and acme/lib shows as
            // synced under Frontend.
            assertThat(client.query("mutation { refreshOrganizations }").at("/data/refreshOrganizations").asBoolean()).isTrue();
            assertThat(client.query("{ organization(id: \"Frontend\") { repositoriesPages(filter: {showMissing: false}) { edges { node { path } } } } }")
                    .at("/data/organization/repositoriesPages/edges").findValuesAsText("path")).contains("acme/lib");
        });
    }

    @Test
    void aRefusedStartEndsTheProcess() throws Exception {
        Path shortLine = Files.writeString(folder.resolve("short.csv"), "origin,path,branch,organization\ngitlab.com,team/app,main\n");
        // Each key is extra property text for a start and each value is the message that start
        // must log. The first combines an organization URL with a CSV file, and the second points
        // at the short CSV.
        Map<String, String> refusals = Map.of(
                "moderne.dx.organization.url=http://localhost:1\nmoderne.dx.organization.reposCsv=" + folder.resolve("repos.csv"),
                "moderne.dx.organization.url and moderne.dx.organization.reposCsv are mutually exclusive",
                "moderne.dx.organization.reposCsv=" + shortLine,
                "Expected origin,path,branch and at least one organization in line: gitlab.com,team/app,main");
        for (Map.Entry<String, String> refusal : refusals.entrySet()) {
            // A separate directory for each start keeps its local.properties and out.log apart
            // from the other start's.
            Path start = Files.createTempDirectory(folder, "start");
            Files.writeString(start.resolve("local.properties"), "server.port=0\n" + refusal.getKey() + "\n");
            Process process = ServiceProcess.launch(start);
            // waitFor returns false if the process is still running after two minutes, so a start
            // that was not refused fails here.
            assertThat(process.waitFor(2, TimeUnit.MINUTES)).as("the refused start ends").isTrue();
            assertThat(process.exitValue()).isNotZero();
            assertThat(Files.readString(start.resolve("out.log"))).contains(refusal.getValue());
        }
    }
}
