/*
 * Boots the whole service on a random port with two bearer tokens and two SCM entries, then checks
 * the answers of the GraphQL API against that configuration. The tests cover three things: SCM
 * entries come back as one typed object each, the access-token list depends on the Authorization
 * header, and with no organization settings a single organization with id "All" answers every
 * organization query. The running application context is shared by all tests, while each test
 * builds its own client against the injected port.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The indexed scm properties bind in index order, and the assertions below read the entries by
 * position ("/0" is the type GitHub entry, "/1" the Bitbucket one), so renumbering these keys
 * changes which entry each assertion checks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "moderne.dx.token[0]=token-a",
        "moderne.dx.token[1]=token-b",
        "moderne.dx.scm[0].type=GitHub",
        "moderne.dx.scm[0].baseUrl=https://github.example.com",
        "moderne.dx.scm[0].alternateUrls[0]=ssh://git@github.example.com:7999",
        "moderne.dx.scm[1].type=Bitbucket",
        "moderne.dx.scm[1].baseUrl=https://bitbucket.example.com/stash",
        "moderne.dx.scm[1].alternateUrls[0]=https://bb.example.com",
        "moderne.dx.scm[1].alternateUrls[1]=ssh://git@bitbucket.example.com"
})
class ConfigurationQueriesTest extends TestConfigurationDirectory {
    @LocalServerPort
    int port;
    GraphQlClient client;

    @BeforeEach
    void client() {
        // The port is known only once the server has started, so the client is built before each
        // test rather than in a field initializer.
        client = new GraphQlClient("http://localhost:" + port);
    }

    @Test
    void scmConfigurationsAreTypedPerEntry() {
        // Jackson's at follows a JSON pointer and yields a missing node instead of null, so a
        // failed query shows up as size 0 or empty text rather than as a NullPointerException.
        JsonNode scm = client.query("""
                { scmConfigurations { __typename resourceId alternateUrls } }""").at("/data/scmConfigurations");
        assertThat(scm.size()).isEqualTo(2);
        assertThat(scm.at("/0/__typename").asText()).isEqualTo("GithubConfiguration");
        assertThat(scm.at("/0/resourceId").asText()).isEqualTo("https://github.example.com");
        assertThat(scm.at("/0/alternateUrls/0").asText()).isEqualTo("ssh://git@github.example.com:7999");
        assertThat(scm.at("/1/__typename").asText()).isEqualTo("BitbucketConfiguration");
        assertThat(scm.at("/1/alternateUrls").size()).isEqualTo(2);
    }

    @Test
    void accessTokensCheckTheBearerToken() {
        // Only the token sent in the header is listed, one entry, not both configured tokens.
        assertThat(client.query("{ accessTokens { id created } }", "Authorization", "Bearer token-b").at("/data/accessTokens").size()).isEqualTo(1);
        // No header gives an empty list, but a wrong token gives a GraphQL error.
        assertThat(client.query("{ accessTokens { id } }").at("/data/accessTokens").size()).isZero();
        JsonNode wrong = client.query("{ accessTokens { id } }", "Authorization", "Bearer nope");
        assertThat(wrong.at("/errors/0/message").asText()).contains("Invalid token provided.");
    }

    @Test
    void withoutOrganizationSettingsOneAllOrganizationAnswers() {
        assertThat(client.query("{ organizations { id name commitOptions } }").at("/data/organizations/0/id").asText()).isEqualTo("All");
        assertThat(client.query("{ organization(id: \"All\") { id name } }").at("/data/organization/name").asText()).isEqualTo("All");
        JsonNode page = client.query("{ organizationsPages(first: 1) { count edges { node { id } } pageInfo { hasNextPage } } }").at("/data/organizationsPages");
        assertThat(page.at("/count").asInt()).isEqualTo(1);
        assertThat(page.at("/edges/0/node/id").asText()).isEqualTo("All");
        assertThat(page.at("/pageInfo/hasNextPage").asBoolean()).isFalse();
        // The default commit options answer as a list of five entries.
        assertThat(client.query("{ defaultCommitOptions }").at("/data/defaultCommitOptions").size()).isEqualTo(5);
        assertThat(client.query("mutation { refreshOrganizations }").at("/data/refreshOrganizations").asBoolean()).isTrue();
        JsonNode missing = client.query("{ organization(id: \"nope\") { id } }");
        assertThat(missing.at("/errors/0/message").asText()).contains("No organization found for id \"nope\"");
    }
}
