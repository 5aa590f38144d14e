package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.Application;
import io.moderne.dx.GraphQlClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static io.moderne.dx.organization.OrganizationStandIns.ALICE;
import static io.moderne.dx.organization.OrganizationStandIns.EMAIL;
import static io.moderne.dx.organization.OrganizationStandIns.await;
import static io.moderne.dx.organization.OrganizationStandIns.refresh;
import static io.moderne.dx.organization.OrganizationStandIns.texts;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * With storage, the first organization sync after a restart loads the saved snapshot instead of
 * asking the organization service.
 */
class OrganizationSnapshotRestartTest {
    @TempDir
    Path folder;

    @Test
    void aRestartShowsTheSavedSnapshotUntilRefreshed() throws Exception {
        Path data = OrganizationStandIns.data();
        HttpServer server = OrganizationStandIns.organizationServer("schema.graphqls", data, 0);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(folder.resolve("local.properties"), """
                server.port=%d
                moderne.dx.organization.url=%s
                moderne.dx.organization.syncIntervalSeconds=3600
                moderne.dx.storage.enabled=true
                moderne.dx.storage.path=%s
                """.formatted(port, OrganizationStandIns.url(server), folder.resolve("storage")));
        GraphQlClient client = new GraphQlClient("http://localhost:" + port);
        Process process = start();
        try {
            await("snapshot saved", () -> refresh(client));
            assertThat(appsRepositories(client)).contains("acme/shop-api");
            stop(process);

            // acme/shop-api leaves the service's data
            ObjectMapper json = new ObjectMapper();
            JsonNode content = json.readTree(data.toFile());
            ((ArrayNode) content.at("/organizations/2/repositories")).remove(1);
            json.writeValue(data.toFile(), content);

            process = start();
            // the first sync comes 10 s after the start
            await("snapshot loaded", () -> !appsRepositories(client).isEmpty());
            assertThat(appsRepositories(client)).contains("acme/shop-api");
            await("refresh", () -> refresh(client));
            assertThat(appsRepositories(client)).containsExactly("acme/web-shop");
        } finally {
            stop(process);
            server.stop(0);
        }
    }

    /**
     * Starts the service as its users do, in a process of its own (the store's files stay locked
     * while the process lives), and waits until it serves.
     */
    private Process start() throws Exception {
        Path log = folder.resolve("out.log");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + folder, "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        await("service start", () -> {
            assertThat(process.isAlive()).as("service running").isTrue();
            try {
                return Files.readString(log).contains("Started Application");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return process;
    }

    private static void stop(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    private static List<String> appsRepositories(GraphQlClient client) {
        return texts(client.query("{ organization(id: \"apps\") { repositoriesPages(filter: {showMissing: true}) { edges { node { path } } } } }",
                EMAIL, ALICE).at("/data/organization/repositoriesPages/edges"), "/node/path");
    }
}
