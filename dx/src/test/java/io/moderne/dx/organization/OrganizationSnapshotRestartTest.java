/*
 * Starts the service as a separate process with storage enabled, lets a refresh save the
 * organization snapshot, and stops it. It then removes a repository from the server's data and
 * starts the process again from the same folder. The test checks that the removed repository still
 * shows from the loaded snapshot and disappears only after an explicit refresh.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.GraphQlClient;
import io.moderne.dx.ServiceProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static io.moderne.dx.organization.OrganizationStandIns.ALICE;
import static io.moderne.dx.organization.OrganizationStandIns.AUTH_EMAIL_HEADER;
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
        // The port must be known before the process starts, since it is written into
        // local.properties and used for the client.
        int port = ServiceProcess.freePort();
        Files.writeString(folder.resolve("local.properties"), """
                server.port=%d
                moderne.dx.organization.url=%s
                moderne.dx.organization.syncIntervalSeconds=3600
                moderne.dx.storage.enabled=true
                moderne.dx.storage.path=%s
                """.formatted(port, OrganizationStandIns.url(server), folder.resolve("storage")));
        GraphQlClient client = new GraphQlClient("http://localhost:" + port);
        // The process is started from the folder that holds local.properties.
        Process process = ServiceProcess.start(folder);
        try {
            // A refresh answering true means a sync finished, and with storage enabled that sync
            // saved the snapshot.
            await("snapshot saved", () -> refresh(client));
            assertThat(appsRepositories(client)).contains("acme/shop-api");
            ServiceProcess.stop(process);

            // acme/shop-api leaves the service's data
            ObjectMapper json = new ObjectMapper();
            JsonNode content = json.readTree(data.toFile());
            ((ArrayNode) content.at("/organizations/2/repositories")).remove(1);
            json.writeValue(data.toFile(), content);

            // Reuses the variable, so the finally block stops the second process and not the
            // first.
            process = ServiceProcess.start(folder);
            // the first sync comes 10 s after the start
            await("snapshot loaded", () -> !appsRepositories(client).isEmpty());
            // The data no longer holds acme/shop-api, so seeing it here shows that the list came
            // from the saved snapshot.
            assertThat(appsRepositories(client)).contains("acme/shop-api");
            await("refresh", () -> refresh(client));
            // After a real sync only the repository still present in the data remains.
            assertThat(appsRepositories(client)).containsExactly("acme/web-shop");
        } finally {
            ServiceProcess.stop(process);
            server.stop(0);
        }
    }

    /**
     * showMissing true also lists repositories without a synced LST, so acme/shop-api shows even
     * though no jar exists for it.
     */
    private static List<String> appsRepositories(GraphQlClient client) {
        return texts(client.query("{ organization(id: \"apps\") { repositoriesPages(filter: {showMissing: true}) { edges { node { path } } } } }",
                AUTH_EMAIL_HEADER, ALICE).at("/data/organization/repositoriesPages/edges"), "/node/path");
    }
}
