/*
 * Runs one Spring context against a local organization server and a shared LST repository server,
 * both started from OrganizationStandIns before the context starts. The first test to run waits
 * until a refresh has taken in the synced repository. Every test then queries organizations,
 * repository pages and dashboards as different users through the auth email header. Two tests
 * change the shared servers or data and restore them in finally blocks, because the cached context
 * and the static fields outlive each test.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.GraphQlClient;
import io.moderne.dx.TestConfigurationDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static io.moderne.dx.organization.OrganizationStandIns.ALICE;
import static io.moderne.dx.organization.OrganizationStandIns.BOB;
import static io.moderne.dx.organization.OrganizationStandIns.AUTH_EMAIL_HEADER;
import static io.moderne.dx.organization.OrganizationStandIns.await;
import static io.moderne.dx.organization.OrganizationStandIns.refresh;
import static io.moderne.dx.organization.OrganizationStandIns.texts;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Organizations from the organization service stand-in (current schema), with acme/web-shop synced
 * from the repository stand-in. The long sync interval leaves every sync to refreshOrganizations.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "moderne.dx.organization.syncIntervalSeconds=3600"
})
class ConnectedOrganizationsTest extends TestConfigurationDirectory {
    // Static so that refreshOrganizationsIsFalseWhileTheServiceIsDown can restart the server over
    // the same file and pagesThroughMoreThanOnePageOfOrganizations can edit and restore it.
    static Path data;
    static HttpServer organizationServer;
    // JUnit makes a new instance for each test while the Spring context is reused, so this static
    // flag limits the slow first wait to a single test.
    static boolean synced;

    @LocalServerPort
    int port;
    GraphQlClient client;

    // Runs before the context starts, so the organization server on port 0 is already bound when
    // its URL is read.
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws Exception {
        data = OrganizationStandIns.data();
        organizationServer = OrganizationStandIns.organizationServer("schema.graphqls", data, 0);
        registry.add("moderne.dx.organization.url", () -> OrganizationStandIns.url(organizationServer));
        // The repository server is started lazily and shared, so later contexts in the same JVM
        // get the same URL.
        registry.add("moderne.dx.maven[0].url", OrganizationStandIns::lstRepositoryUrl);
        // the Maven index lies in the local repository, locked while the application lives
        registry.add("moderne.dx.maven[0].localRepository", Files.createTempDirectory("local-repository")::toString);
    }

    @BeforeEach
    void syncedOnce() throws Exception {
        client = new GraphQlClient("http://localhost:" + port);
        // The wait needs both conditions: a refresh that returns true and a count of 1 for "apps",
        // which only appears once the LST sync has seen the web-shop jar.
        if (!synced) {
            // until the LST sync has seen acme/web-shop and an organization sync has picked it up
            await("organizations synced", () -> refresh(client) && client.query(
                    "{ organization(id: \"apps\") { repositoriesPages { count } } }", AUTH_EMAIL_HEADER, ALICE)
                    .at("/data/organization/repositoriesPages/count").asInt() == 1);
            synced = true;
        }
    }

    @Test
    void organizationsAreThoseTheUserReachesWithTheirSubtrees() {
        // ALICE reaches "acme", "platform" and "apps", while BOB reaches only "apps", so the
        // expected lists differ in both size and order checks.
        assertThat(texts(client.query("{ organizations { id } }", AUTH_EMAIL_HEADER, ALICE).at("/data/organizations"), "/id"))
                .containsExactlyInAnyOrder("acme", "platform", "apps");
        assertThat(texts(client.query("{ organizations { id } }", AUTH_EMAIL_HEADER, BOB).at("/data/organizations"), "/id"))
                .containsExactly("apps");

        // BOB may read the parent of "apps" through the parent field even though he cannot query
        // that parent directly.
        JsonNode apps = client.query("{ organization(id: \"apps\") { id name parent { id name } } }", AUTH_EMAIL_HEADER, BOB)
                .at("/data/organization");
        assertThat(apps.at("/name").asText()).isEqualTo("Applications");
        assertThat(apps.at("/parent/name").asText()).isEqualTo("ACME");
        // The parent is reachable as a field but not as a direct query, which must fail with an
        // error for BOB.
        assertThat(client.query("{ organization(id: \"platform\") { id } }", AUTH_EMAIL_HEADER, BOB).at("/errors/0/message").asText())
                .contains("No organization found");
    }

    @Test
    void repositoriesPagesListsTypedRepositoriesWithTheSyncedOneIngested() {
        // %s takes the after argument; the first page passes the literal null and the second
        // passes the quoted endCursor of the first.
        String query = """
                { organization(id: "acme") { repositoriesPages(first: 3, after: %s, filter: {showMissing: true}) {
                    count edges { node { __typename path ... on GitHubRepository { ingested } } } pageInfo { hasNextPage endCursor } } } }""";
        JsonNode first = client.query(query.formatted("null"), AUTH_EMAIL_HEADER, ALICE).at("/data/organization/repositoriesPages");
        JsonNode second = client.query(query.formatted("\"" + first.at("/pageInfo/endCursor").asText() + "\""), AUTH_EMAIL_HEADER, ALICE)
                .at("/data/organization/repositoriesPages");
        // With 5 repositories and pages of 3, the first page reports a next page and the second
        // page, holding the remaining 2, does not.
        assertThat(first.at("/count").asInt()).isEqualTo(5);
        assertThat(first.at("/pageInfo/hasNextPage").asBoolean()).isTrue();
        assertThat(second.at("/pageInfo/hasNextPage").asBoolean()).isFalse();

        // Merges both pages by path, so the key check below proves that the pages together cover
        // all five repositories.
        Map<String, JsonNode> byPath = new HashMap<>();
        first.at("/edges").forEach(edge -> byPath.put(edge.at("/node/path").asText(), edge.at("/node")));
        second.at("/edges").forEach(edge -> byPath.put(edge.at("/node/path").asText(), edge.at("/node")));
        assertThat(byPath).containsOnlyKeys("acme/handbook", "acme/platform-core", "platform/build-tools", "acme/web-shop", "acme/shop-api");
        assertThat(byPath.get("platform/build-tools").at("/__typename").asText()).isEqualTo("GitLabRepository");
        assertThat(byPath.get("acme/web-shop").at("/__typename").asText()).isEqualTo("GitHubRepository");
        // ingested is a text value only for a repository synced from the LST server; acme/shop-api
        // has no jar there, so its value is null.
        assertThat(byPath.get("acme/web-shop").at("/ingested").isTextual()).isTrue();
        assertThat(byPath.get("acme/shop-api").at("/ingested").isNull()).isTrue();
    }

    @Test
    void dashboardHoldsTheCardsAndMeasuresOfTheData() {
        JsonNode dashboard = client.query("""
                { organization(id: "acme") { dashboard {
                    upgradesAndMigrations { title measures { name recipe { id options { name value } } } }
                    security { name measures { name recipe { id options { name value } } } } } } }""", AUTH_EMAIL_HEADER, ALICE)
                .at("/data/organization/dashboard");
        // Index 0 is the first card of upgradesAndMigrations; the test data is expected to put the
        // Java card first.
        JsonNode java = dashboard.at("/upgradesAndMigrations/0");
        assertThat(java.at("/title").asText()).isEqualTo("Java");
        assertThat(texts(java.at("/measures"), "/name")).containsExactly("Java 17", "Log4j");
        assertThat(java.at("/measures/1/recipe/id").asText()).isEqualTo("org.openrewrite.java.dependencies.UpgradeDependencyVersion");
        // Options are positional, so index 1 is the second option of the second measure, Log4j.
        assertThat(java.at("/measures/1/recipe/options/1/name").asText()).isEqualTo("newVersion");
        assertThat(java.at("/measures/1/recipe/options/1/value").asText()).isEqualTo("2.24.x");
        assertThat(dashboard.at("/security/name").asText()).isEqualTo("Security");
        assertThat(dashboard.at("/security/measures/0/name").asText()).isEqualTo("Secrets");
        assertThat(dashboard.at("/security/measures/0/recipe/id").asText()).isEqualTo("org.openrewrite.text.Find");
        assertThat(dashboard.at("/security/measures/0/recipe/options/0/value").asText()).isEqualTo("password=");
    }

    @Test
    void dashboardListsAndOptionsMissingFromTheDataAreEmptyAndNoDevCenterIsNoDashboard() {
        JsonNode apps = client.query("""
                { organization(id: "apps") { dashboard { upgradesAndMigrations { title }
                    security { measures { name recipe { id options { name } } } } } } }""", AUTH_EMAIL_HEADER, ALICE)
                .at("/data/organization/dashboard");
        // Lists absent from the data come back as empty arrays rather than null, both for the
        // cards and for the recipe options.
        assertThat(apps.at("/upgradesAndMigrations").isArray()).isTrue();
        assertThat(apps.at("/upgradesAndMigrations").isEmpty()).isTrue();
        assertThat(apps.at("/security/measures/0/name").asText()).isEqualTo("TODOs");
        assertThat(apps.at("/security/measures/0/recipe/options").isArray()).isTrue();
        assertThat(apps.at("/security/measures/0/recipe/options").isEmpty()).isTrue();
        JsonNode acme = client.query("""
                { organization(id: "acme") { dashboard { upgradesAndMigrations { measures { recipe { options { name } } } } } } }""",
                AUTH_EMAIL_HEADER, ALICE).at("/data/organization/dashboard/upgradesAndMigrations/0/measures/0/recipe/options");
        assertThat(acme.isArray()).isTrue();
        assertThat(acme.isEmpty()).isTrue();

        // "platform" resolves as an organization but has no dashboard, so only the dashboard field
        // is null.
        JsonNode platform = client.query("{ organization(id: \"platform\") { id dashboard { security { name } } } }", AUTH_EMAIL_HEADER, ALICE);
        assertThat(platform.at("/data/organization/id").asText()).isEqualTo("platform");
        assertThat(platform.at("/data/organization/dashboard").isNull()).isTrue();
    }

    @Test
    void refreshOrganizationsIsFalseWhileTheServiceIsDown() throws Exception {
        // Waits for a successful refresh first, so the false answer below can only come from the
        // server being stopped.
        await("refresh", () -> refresh(client));
        // The port is kept so the server can be restarted at the URL the application was
        // configured with.
        int servicePort = organizationServer.getAddress().getPort();
        organizationServer.stop(0);
        try {
            assertThat(refresh(client)).isFalse();
        } finally {
            // Restarts the server on the saved port over the same data, so later tests in the
            // shared context still reach it.
            organizationServer = OrganizationStandIns.organizationServer("schema.graphqls", data, servicePort);
        }
    }

    @Test
    void pagesThroughMoreThanOnePageOfOrganizations() throws Exception {
        // the client asks for pages of 1000: 1005 teams under "apps", all reached by dave
        String original = Files.readString(data);
        ObjectMapper json = new ObjectMapper();
        ObjectNode big = (ObjectNode) json.readTree(original);
        // Adds a new user entry whose list of reachable organizations is filled with each new team
        // in the loop.
        ArrayNode dave = ((ObjectNode) big.get("users")).putArray("dave@acme.example");
        for (int i = 0; i < 1005; i++) {
            ((ArrayNode) big.get("organizations")).addObject().put("id", "t" + i).put("name", "Team " + i).put("parent", "apps")
                    .putArray("commitOptions").add("Branch");
            dave.add("t" + i);
        }
        // The edited file takes effect only after a refresh, which is why the await follows.
        Files.writeString(data, json.writeValueAsString(big));
        try {
            await("refresh", () -> refresh(client));
            // 1005 teams need two pages of 1000, so this size proves the second page of 5 was
            // fetched too.
            assertThat(client.query("{ organizations { id } }", AUTH_EMAIL_HEADER, "dave@acme.example").at("/data/organizations").size())
                    .isEqualTo(1005);
            // ALICE reaches "acme", "platform" and "apps", and so the 1005 teams under "apps": 3 +
            // 1005 = 1008.
            assertThat(client.query("{ organizations { id } }", AUTH_EMAIL_HEADER, ALICE).at("/data/organizations").size())
                    .isEqualTo(1008);
        } finally {
            // Restores the original data and refreshes, so the tests that follow see the three
            // original organizations again.
            Files.writeString(data, original);
            await("refresh", () -> refresh(client));
        }
    }
}
