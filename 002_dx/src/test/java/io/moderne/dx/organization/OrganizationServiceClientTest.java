/*
 * Starts the organization server with each schema file and checks what OrganizationServiceClient
 * learns from it. With schema.graphqls, the repositories check and both paging checks report true.
 * With schema-without-repositories.graphqls, all three report false, while
 * devCenterRecipeExposesName reports true for both schemas.
 */
package io.moderne.dx.organization;

import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;

import java.net.URL;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.web.reactive.function.client.WebClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * What the client learns from the organization service's introspection, for both stand-in schemas.
 */
class OrganizationServiceClientTest {

    @ParameterizedTest
    @CsvSource({"schema.graphqls, true", "schema-without-repositories.graphqls, false"})
    void introspectionTellsWhichQueriesAndFieldsTheServiceHas(String schema, boolean current) throws Exception {
        HttpServer server = OrganizationStandIns.organizationServer(schema, OrganizationStandIns.data(), 0);
        try {
            // Only the organization configuration is set, with the server's URL; every other
            // DxConfiguration argument is null.
            OrganizationServiceClient client = new OrganizationServiceClient(new DxConfiguration(null, null, null, null, null,
                    new OrganizationConfiguration(new URL(OrganizationStandIns.url(server)), null, null, false, null),
                    null, null, null), WebClient.builder());
            // Each check returns a Mono, and block() waits for the client's answer.
            assertThat(client.organizationServiceExposesRepositories().block()).isEqualTo(current);
            assertThat(client.supportsOrganizationsPages().block()).isEqualTo(current);
            assertThat(client.supportsUserOrganizationsPages().block()).isEqualTo(current);
            assertThat(client.devCenterRecipeExposesName().block()).isTrue();
        } finally {
            server.stop(0);
        }
    }
}
