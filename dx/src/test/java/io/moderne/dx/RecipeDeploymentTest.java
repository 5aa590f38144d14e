/*
 * Runs the service in a JVM of its own, started by ServiceProcess in a temporary folder whose
 * local.properties sets the port, the token and the Maven repository. The tests then check three
 * things in a fixed order: loading needs a token; a failing load and a succeeding load queued in
 * one mutation both settle; and after a restart the loaded artifact and its one FINISHED
 * deployment are still reported. The two tests share the static process and client, and the second
 * depends on what the first leaves behind, so the order is fixed with @Order.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Loads recipes into the service started as its users start it (Application.main in a folder that
 * holds local.properties, ~/.moderne/dx in that folder), then starts it again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecipeDeploymentTest {
    /**
     * The mutation field with the artifactId left open. It is used alone and, under two aliases,
     * twice within a single mutation.
     */
    static final String LOAD = """
            loadRecipes(groupId: "com.example", artifactId: "%s", version: "1.0.0") { id state }""";

    @TempDir
    static Path folder;
    static RecipeRepository repository;
    static Process process;
    static GraphQlClient client;

    @BeforeAll
    static void start() throws Exception {
        // The repository sits inside the @TempDir folder, so JUnit removes it together with the
        // service's files.
        repository = new RecipeRepository(Files.createDirectories(folder.resolve("repository")));
        // The port is chosen before the service starts because it has to be written into
        // local.properties.
        int port = ServiceProcess.freePort();
        Files.writeString(folder.resolve("local.properties"), """
                server.port=%d
                moderne.dx.token[0]=secret
                moderne.dx.maven[0].url=%s
                moderne.dx.maven[0].astSource=false
                """.formatted(port, repository.url()));
        // Building the client only records the address, so it can come before the process is up.
        client = new GraphQlClient("http://localhost:" + port);
        process = ServiceProcess.start(folder);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        ServiceProcess.stop(process);
        repository.close();
    }

    @Test
    @Order(1)
    void loadsRecipesWithATokenAndReportsTheDeployments() throws InterruptedException {
        // Before any load, search answers with an error rather than an empty result.
        assertThat(client.query("{ searchRecipes(query: \"hello\") { count } }").at("/errors/0/message").asText())
                .contains("No recipes are installed");
        assertThat(client.query("mutation { " + LOAD.formatted("text-recipes") + " }").at("/errors/0/message").asText())
                .isEqualTo("Invalid token or unauthorized.");
        assertThat(client.query("mutation { " + LOAD.formatted("text-recipes") + " }", "Authorization", "Bearer wrong").at("/errors/0/message").asText())
                .isEqualTo("Invalid token or unauthorized.");

        // queued together, the failing load first in the poll: it leaves the other to finish
        JsonNode loads = client.query("mutation { broken: %s text: %s }".formatted(LOAD.formatted("broken"), LOAD.formatted("text-recipes")),
                "Authorization", "Bearer secret").at("/data");
        JsonNode queued = loads.at("/text");
        // the answer is the deployment's live result, which the 250 ms poll may already have picked up
        assertThat(queued.at("/state").asText()).isIn("QUEUED", "LOADING");
        String id = queued.at("/id").asText();
        JsonNode finished = awaitDeployment(id);
        assertThat(finished.at("/state").asText()).isEqualTo("FINISHED");
        assertThat(finished.at("/artifact/version").asText()).isEqualTo("1.0.0");
        assertThat(finished.at("/artifact/repositoryUrl").asText()).isEqualTo(repository.url());
        // Filtering by FINISHED leaves out the broken deployment, so the text deployment is the
        // first entry.
        assertThat(client.query("{ recipeDeployments(state: FINISHED) { id } }").at("/data/recipeDeployments/0/id").asText()).isEqualTo(id);
        // The patterns are globs: "com.*" and "text-*" match com.example and text-recipes, while
        // "org.*" matches no loaded group, giving an empty list.
        assertThat(client.query("{ latestRecipeDeployments(groupId: \"com.*\", artifactId: \"text-*\") { id } }")
                .at("/data/latestRecipeDeployments/0/id").asText()).isEqualTo(id);
        assertThat(client.query("{ latestRecipeDeployments(groupId: \"org.*\", artifactId: \"*\") { id } }")
                .at("/data/latestRecipeDeployments").size()).isZero();

        JsonNode missing = awaitDeployment(loads.at("/broken/id").asText());
        assertThat(missing.at("/state").asText()).isEqualTo("ERROR");
        assertThat(missing.at("/stateMessage").asText()).contains("not found");
    }

    @Test
    @Order(2)
    void keepsTheLoadedRecipesAfterARestart() throws Exception {
        // The restart reuses the same folder, which serves as user.home, so anything stored there
        // is read again by the new process.
        ServiceProcess.stop(process);
        process = ServiceProcess.start(folder);
        assertThat(client.query("{ recipeArtifacts { artifactId } }").at("/data/recipeArtifacts/0/artifactId").asText())
                .isEqualTo("text-recipes");
        JsonNode deployments = client.query("{ recipeDeployments { state artifact { artifactId } } }").at("/data/recipeDeployments");
        // After the restart, exactly one deployment is listed, the FINISHED one of text-recipes.
        assertThat(deployments.size()).isEqualTo(1);
        assertThat(deployments.at("/0/state").asText()).isEqualTo("FINISHED");
        assertThat(deployments.at("/0/artifact/artifactId").asText()).isEqualTo("text-recipes");
    }

    /**
     * Returns the first answer whose state is neither QUEUED nor LOADING, so both FINISHED and
     * ERROR end the wait. It polls every 200 ms and fails once one minute has passed.
     */
    static JsonNode awaitDeployment(String id) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofMinutes(1));
        while (true) {
            JsonNode deployment = client.query("""
                    { recipeDeployment(id: "%s") { state stateMessage artifact { version repositoryUrl } } }""".formatted(id))
                    .at("/data/recipeDeployment");
            if (!deployment.at("/state").asText().matches("QUEUED|LOADING")) {
                return deployment;
            }
            assertThat(Instant.now()).as("deployment " + id).isBefore(deadline);
            Thread.sleep(200);
        }
    }
}
