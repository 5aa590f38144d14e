/*
 * Boots the application as a separate process on the port ServiceProcess.freePort returns.
 * local.properties supplies that port, a license key and an access token. The test then checks the
 * startup log, the actuator health and prometheus endpoints, and two GraphQL queries.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the service the way its users do: Application.main in a folder that holds
 * local.properties.
 */
class ApplicationStartTest {
    /**
     * Static, so the start, the test and the stop all share this one folder.
     */
    @TempDir
    static Path folder;
    static Process process;
    static GraphQlClient client;

    @BeforeAll
    static void start() throws Exception {
        int port = ServiceProcess.freePort();
        // Written before the process starts so that it is present at startup. The license key here
        // is expected to be rejected, as the test asserts.
        Files.writeString(folder.resolve("local.properties"), """
                server.port=%d
                moderne.dx.licenseKey=MXxBY21lIENvcnB8MjAzMDEyMzE=.AAAA
                moderne.dx.token[0]=secret
                """.formatted(port));
        process = ServiceProcess.start(folder);
        client = new GraphQlClient("http://localhost:" + port);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        ServiceProcess.stop(process);
    }

    @Test
    void loadsLocalPropertiesWarnsOfTheInvalidLicenceAndServes() throws IOException {
        // The service's output is read from out.log in the same folder.
        assertThat(Files.readString(folder.resolve("out.log"))).contains("moderne.dx.licenseKey is invalid");
        client.http().get().uri("/actuator/health").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("UP");
        client.http().get().uri("/actuator/prometheus").exchange().expectStatus().isOk()
                .expectBody(String.class).value(body -> assertThat(body).contains("jvm_memory_used_bytes"));

        JsonNode license = client.query("{ license { key } }");
        assertThat(license.at("/data/license").has("key")).isTrue();
        // With the rejected license, the key field is present in the response but null.
        assertThat(license.at("/data/license/key").isNull()).isTrue();

        // the token comes from local.properties
        assertThat(client.query("{ accessTokens { id } }", "Authorization", "Bearer secret").at("/data/accessTokens/0/id").asText())
                .isEqualTo("token");
    }
}
