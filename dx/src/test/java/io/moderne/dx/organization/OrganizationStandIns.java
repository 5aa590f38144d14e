/*
 * Provides shared setup and helpers for the organization tests. It starts an organization server
 * over temporary copies of a schema and the data file, and lazily starts one repository server
 * with two jars, shared by every caller. It also offers polling, refresh and JSON helpers that the
 * tests combine as "await(..., () -> refresh(client))".
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.GraphQlClient;
import io.moderne.dx.artifacts.LstJars;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.OrganizationServer;
import stubs.RepositoryServer;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The stand-ins the organization tests run the service against: the organization service over a
 * copy of org-service/data.json, and one repository server holding two LST jars (acme/web-shop,
 * which the data puts in "apps", and acme/lonely, which it puts nowhere).
 */
class OrganizationStandIns {
    /**
     * The header through which tests pass the email of the querying user.
     */
    static final String AUTH_EMAIL_HEADER = "x-moderne-authemail";
    static final String ALICE = "alice@acme.example";
    static final String BOB = "bob@acme.example";

    /**
     * Started at most once and then reused, so every test in the JVM sees the same repository URL.
     */
    private static HttpServer lstRepository;

    /**
     * A fresh copy of the test data, which a test may edit: the stand-in reads it at every request.
     */
    static Path data() throws IOException {
        // Each call makes a new temporary copy, so edits by one test never reach the resource or
        // another test's copy.
        return copy("/org-service/data.json", Files.createTempFile("org-data", ".json"));
    }

    /**
     * The schema name picks a resource under /org-service/, which is copied to a temporary file
     * before the server starts; port 0 binds a free port.
     */
    static HttpServer organizationServer(String schema, Path data, int port) throws IOException {
        Path schemaFile = copy("/org-service/" + schema, Files.createTempFile("org-schema", ".graphqls"));
        return OrganizationServer.start(port, schemaFile, data);
    }

    static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * synchronized, so concurrent callers cannot both see null and start two servers.
     */
    static synchronized String lstRepositoryUrl() {
        if (lstRepository == null) {
            try {
                Path folder = Files.createTempDirectory("lst-repository");
                lstJar(folder, "web-shop");
                lstJar(folder, "lonely");
                lstRepository = RepositoryServer.start(folder, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return url(lstRepository);
    }

    private static void lstJar(Path folder, String name) throws IOException {
        // Both jars claim github.com, branch main and build id 1, so they differ only in
        // repository path.
        LstJars.write(folder.resolve("com/example/" + name + "/1.0/" + name + "-1.0-ast.jar"), Instant.now(),
                LstJars.scm("github.com", "acme/" + name, "main", "1"));
    }

    private static Path copy(String resource, Path target) throws IOException {
        try (InputStream in = OrganizationStandIns.class.getResourceAsStream(resource)) {
            // Fails with the resource name when it is missing from the classpath, instead of
            // failing later in Files.copy.
            assertThat(in).as(resource).isNotNull();
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    static boolean refresh(GraphQlClient client) {
        // Returns false when the mutation returns false or an error leaves the field missing.
        return client.query("mutation { refreshOrganizations }").at("/data/refreshOrganizations").asBoolean();
    }

    /**
     * Re-evaluates the condition every 250 ms and fails the assertion once 90 seconds have passed.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(90));
        while (!condition.getAsBoolean()) {
            assertThat(Instant.now()).as(what).isBefore(deadline);
            Thread.sleep(250);
        }
    }

    static List<String> texts(JsonNode list, String field) {
        List<String> texts = new ArrayList<>();
        // Reads one field from each element of a JSON array, in array order.
        list.forEach(item -> texts.add(item.at(field).asText()));
        return texts;
    }
}
