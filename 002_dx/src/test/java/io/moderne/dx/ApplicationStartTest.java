package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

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
    @TempDir
    static Path folder;
    static Process process;
    static Path log;
    static GraphQlClient client;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(folder.resolve("local.properties"), """
                server.port=%d
                moderne.dx.licenseKey=MXxBY21lIENvcnB8MjAzMDEyMzE=.AAAA
                moderne.dx.token[0]=secret
                """.formatted(port));
        log = folder.resolve("out.log");
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + folder, "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        Instant deadline = Instant.now().plus(Duration.ofMinutes(2));
        while (!Files.readString(log).contains("Started Application")) {
            assertThat(process.isAlive()).as(Files.readString(log)).isTrue();
            assertThat(Instant.now()).as("service start").isBefore(deadline);
            Thread.sleep(200);
        }
        client = new GraphQlClient("http://localhost:" + port);
    }

    @AfterAll
    static void stop() {
        process.destroy();
    }

    @Test
    void loadsLocalPropertiesWarnsOfTheInvalidLicenceAndServes() throws IOException {
        assertThat(Files.readString(log)).contains("moderne.dx.licenseKey is invalid");
        client.http().get().uri("/actuator/health").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("UP");
        client.http().get().uri("/actuator/prometheus").exchange().expectStatus().isOk()
                .expectBody(String.class).value(body -> assertThat(body).contains("jvm_memory_used_bytes"));

        JsonNode license = client.query("{ license { key } }");
        assertThat(license.at("/data/license").has("key")).isTrue();
        assertThat(license.at("/data/license/key").isNull()).isTrue();

        // the token comes from local.properties
        assertThat(client.query("{ accessTokens { id } }", "Authorization", "Bearer secret").at("/data/accessTokens/0/id").asText())
                .isEqualTo("token");
    }
}
