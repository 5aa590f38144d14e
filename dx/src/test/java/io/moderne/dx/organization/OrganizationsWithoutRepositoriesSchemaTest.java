/*
 * Boots the application on a random port with its organization source pointed at a GraphQL
 * organization server built from the schema without Organization.repositories, and with a Maven
 * repository for the LST sync. The single test polls the organizations query until two
 * organizations come back. It then checks which repository paths each one holds, including the
 * entry that collects repositories no organization claims.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.dx.GraphQlClient;
import io.moderne.dx.TestConfigurationDirectory;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static io.moderne.dx.organization.OrganizationStandIns.BOB;
import static io.moderne.dx.organization.OrganizationStandIns.AUTH_EMAIL_HEADER;
import static io.moderne.dx.organization.OrganizationStandIns.await;
import static io.moderne.dx.organization.OrganizationStandIns.refresh;
import static io.moderne.dx.organization.OrganizationStandIns.texts;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The organization service stand-in with the older schema (no Organization.repositories): the
 * organizations come from asking, per synced repository, which organizations hold it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "moderne.dx.organization.syncIntervalSeconds=3600"
})
class OrganizationsWithoutRepositoriesSchemaTest extends TestConfigurationDirectory {
    @LocalServerPort
    int port;

    // Runs before the application context starts, so the organization server is already up and its
    // URL fixed by the time the application reads these properties.
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws Exception {
        String url = OrganizationStandIns.url(OrganizationStandIns.organizationServer(
                "schema-without-repositories.graphqls", OrganizationStandIns.data(), 0));
        registry.add("moderne.dx.organization.url", () -> url);
        registry.add("moderne.dx.maven[0].url", OrganizationStandIns::lstRepositoryUrl);
        // the Maven index lies in the local repository, locked while the application lives
        registry.add("moderne.dx.maven[0].localRepository", Files.createTempDirectory("local-repository")::toString);
    }

    @Test
    void organizationsComeFromTheSyncedRepositoriesAndTheRestIsOrphaned() throws Exception {
        GraphQlClient client = new GraphQlClient("http://localhost:" + port);
        Map<String, List<String>> repositories = new HashMap<>();
        // until the LST sync has seen both repositories and an organization sync has looked them up
        await("organizations synced", () -> {
            // Cleared on each attempt so that organizations from an earlier, partial answer don't
            // count toward the two expected.
            repositories.clear();
            if (refresh(client)) {
                JsonNode organizations = client.query("{ organizations { id repositoriesPages { edges { node { path } } } } }",
                        AUTH_EMAIL_HEADER, BOB).at("/data/organizations");
                // A repeated id would overwrite its earlier entry, so the map holds one entry per
                // distinct organization id.
                organizations.forEach(o -> repositories.put(o.at("/id").asText(), texts(o.at("/repositoriesPages/edges"), "/node/path")));
            }
            // If refresh returned false the map is still empty, so this attempt fails and nothing
            // stale is counted.
            return repositories.size() == 2;
        });
        assertThat(repositories).containsEntry("apps", List.of("acme/web-shop"))
                .containsEntry("Orphaned", List.of("acme/lonely"));
    }
}
