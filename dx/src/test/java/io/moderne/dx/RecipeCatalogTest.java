/*
 * Starts the service against one Maven repository, served from a temporary folder, whose jar holds
 * three declarative recipes and one category. It loads that jar once with the loadRecipes mutation
 * and polls until the deployment is FINISHED. The tests then check the category tree, recipe
 * details, entity lookup, recursive recipe counts, and the sorting, paging and word matching of
 * search. The PER_CLASS lifecycle lets the @BeforeAll load be an instance method that can use the
 * injected port, so every test reads the same loaded catalog. The repository is static because it
 * must exist before the context and last until @AfterAll.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The catalog of the recipes of com.example:text-recipes (see RecipeRepository), loaded once.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "moderne.dx.token[0]=secret")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RecipeCatalogTest extends TestConfigurationDirectory {
    /**
     * All three recipe ids begin with this package prefix, followed by the recipe's simple name.
     */
    static final String PREFIX = "com.example.recipes.text.";
    static RecipeRepository repository;
    @LocalServerPort
    int port;
    GraphQlClient client;

    @DynamicPropertySource
    static void repository(DynamicPropertyRegistry registry) throws IOException {
        repository = new RecipeRepository(Files.createTempDirectory("recipe-repository"));
        registry.add("moderne.dx.maven[0].url", repository::url);
        registry.add("moderne.dx.maven[0].astSource", () -> "false");
    }

    @BeforeAll
    void loadRecipes() throws InterruptedException {
        client = new GraphQlClient("http://localhost:" + port);
        // loadRecipes needs the bearer token and answers with a deployment id at once; the jar is
        // loaded afterwards, which is why the loop below polls.
        String id = client.query("""
                        mutation { loadRecipes(groupId: "com.example", artifactId: "text-recipes", version: "1.0.0") { id } }""",
                "Authorization", "Bearer secret").at("/data/loadRecipes/id").asText();
        Instant deadline = Instant.now().plus(Duration.ofMinutes(1));
        // Polls every 200 ms until the state is FINISHED; the assertion fails the whole class if
        // one minute passes first.
        while (!client.query("{ recipeDeployment(id: \"%s\") { state } }".formatted(id)).at("/data/recipeDeployment/state").asText().equals("FINISHED")) {
            assertThat(Instant.now()).as("recipes loaded").isBefore(deadline);
            Thread.sleep(200);
        }
    }

    @AfterAll
    void stop() {
        repository.close();
    }

    @Test
    void theRecipesOfTheJarLandInTheCategories() {
        // findValuesAsText gathers every artifactId field at any depth, so this passes whatever
        // other artifacts are listed.
        assertThat(client.query("{ recipeArtifacts { artifactId version } }").at("/data/recipeArtifacts").findValuesAsText("artifactId"))
                .contains("text-recipes");
        // The categories are nested four levels deep because the text category sits four package
        // segments down: com, com.example, com.example.recipes, com.example.recipes.text.
        JsonNode roots = client.query("""
                { categories { id categories { id categories { id categories {
                    id name totalRecipeCount breadcrumbs { id name } recipes { id } } } } } }""").at("/data/categories");
        // findParents returns each node that holds an id field, so the root is chosen by its id
        // "com" rather than by position among the roots.
        JsonNode com = roots.findParents("id").stream().filter(root -> root.get("id").asText().equals("com")).findFirst().orElseThrow();
        // Takes the first child at each level, which assumes that each intermediate package has
        // the next segment as its first child category.
        JsonNode text = com.at("/categories/0/categories/0/categories/0");
        assertThat(text.at("/id").asText()).isEqualTo("com.example.recipes.text");
        assertThat(text.at("/name").asText()).isEqualTo("Example texts");
        // Three is the number of recipes in the jar; the category document in the YAML is not
        // counted as a recipe.
        assertThat(text.at("/totalRecipeCount").asInt()).isEqualTo(3);
        assertThat(text.at("/breadcrumbs/0/id").asText()).isEqualTo("com.example.recipes");
        assertThat(text.at("/recipes").findValuesAsText("id"))
                .containsExactlyInAnyOrder(PREFIX + "ReplaceHello", PREFIX + "FindTodoAndReplace", PREFIX + "Zap");

        assertThat(client.query("{ categories(categoryId: \"com.example.recipes.text\") { id } }").at("/data/categories/0/id").asText())
                .isEqualTo("com.example.recipes.text");
        // A well-formed package that is unknown gives NOT_FOUND, while a string that cannot be a
        // package name, here one with spaces, gives BAD_REQUEST.
        assertThat(client.query("{ categories(categoryId: \"com.nope\") { id } }").at("/errors/0/extensions/errorType").asText())
                .isEqualTo("NOT_FOUND");
        assertThat(client.query("{ categories(categoryId: \"not a package\") { id } }").at("/errors/0/extensions/errorType").asText())
                .isEqualTo("BAD_REQUEST");
        // a long name that ends in a character no package name holds is refused at once
        Instant start = Instant.now();
        // The request is 60,000 letters followed by "!"; the five-second bound covers the whole
        // HTTP round trip.
        assertThat(client.query("{ categories(categoryId: \"%s!\") { id } }".formatted("a".repeat(60_000))).at("/errors/0/extensions/errorType").asText())
                .isEqualTo("BAD_REQUEST");
        assertThat(Duration.between(start, Instant.now())).isLessThan(Duration.ofSeconds(5));
    }

    @Test
    void recipeAndEntityAnswerWithTheDetails() {
        JsonNode recipe = client.query("""
                { recipe(id: "%sFindTodoAndReplace") { name description options { name }
                    dataTables { name } recipeList { id options { name value } } recipeArtifact { artifactId } } }"""
                .formatted(PREFIX)).at("/data/recipe");
        assertThat(recipe.at("/name").asText()).isEqualTo("Find todo and replace");
        assertThat(recipe.at("/description").asText()).isEqualTo("Marks TODO, then replaces the text.");
        assertThat(recipe.at("/options").size()).isZero();
        assertThat(recipe.at("/dataTables").findValuesAsText("name")).contains("org.openrewrite.table.TextMatches");
        // containsExactly also checks the order, which is the order the recipeList declares.
        assertThat(recipe.at("/recipeList").findValuesAsText("id")).containsExactly("org.openrewrite.text.Find", PREFIX + "ReplaceHello");
        assertThat(recipe.at("/recipeList/0/options/0/value").asText()).isEqualTo("TODO");
        assertThat(recipe.at("/recipeArtifact/artifactId").asText()).isEqualTo("text-recipes");

        assertThat(client.query("{ recipe(id: \"com.example.Nope\") { name } }").at("/errors/0/extensions/errorType").asText())
                .isEqualTo("NOT_FOUND");
        // _entities resolves each representation by __typename and id; here the Zap recipe answers
        // with its display name.
        assertThat(client.query("""
                { _entities(representations: [{__typename: "Recipe", id: "%sZap"}]) { ... on Recipe { name } } }"""
                .formatted(PREFIX)).at("/data/_entities/0/name").asText()).isEqualTo("Zap find");
    }

    @Test
    void totalRecipesCountsEachRecipeOfTheTreeOnce() {
        // totalRecipes counts the recipe plus every recipe beneath it. FindTodoAndReplace is 1 +
        // Find 1 + ReplaceHello 1 + ChangeText 1 = 4, while its children give Find 1 and
        // ReplaceHello 2 (itself plus ChangeText).
        JsonNode recipe = client.query("""
                { recipe(id: "%sFindTodoAndReplace") { totalRecipes recipeList { totalRecipes } } }""".formatted(PREFIX)).at("/data/recipe");
        assertThat(recipe.at("/totalRecipes").asInt()).isEqualTo(4);
        assertThat(recipe.at("/recipeList").findValuesAsText("totalRecipes")).containsExactly("1", "2");
    }

    @Test
    void searchSortsByNameOrTotalRecipesAndPages() {
        assertThat(search("sortBy: NAME, sortOrder: ASC")).containsExactly("Find todo and replace", "Replace hello", "Zap find");
        assertThat(search("sortBy: NAME, sortOrder: DESC")).containsExactly("Zap find", "Replace hello", "Find todo and replace");
        assertThat(search("sortBy: TOTAL_RECIPES, sortOrder: ASC")).containsExactly("Replace hello", "Zap find", "Find todo and replace");
        assertThat(search("sortBy: TOTAL_RECIPES, sortOrder: DESC")).containsExactly("Find todo and replace", "Zap find", "Replace hello");

        JsonNode first = client.query("""
                { searchRecipes(query: "zap hello todo", first: 2, sortBy: NAME) { count edges { node { name } } pageInfo { hasNextPage endCursor } } }""")
                .at("/data/searchRecipes");
        assertThat(first.at("/count").asInt()).isEqualTo(3);
        assertThat(first.at("/edges").findValuesAsText("name")).containsExactly("Find todo and replace", "Replace hello");
        assertThat(first.at("/pageInfo/hasNextPage").asBoolean()).isTrue();
        // Passing the first page's endCursor as after returns the one remaining recipe, and
        // hasNextPage turns false.
        JsonNode next = client.query("""
                { searchRecipes(query: "zap hello todo", first: 2, after: "%s", sortBy: NAME) { count edges { node { name } } pageInfo { hasNextPage } } }"""
                .formatted(first.at("/pageInfo/endCursor").asText())).at("/data/searchRecipes");
        assertThat(next.at("/edges").findValuesAsText("name")).containsExactly("Zap find");
        assertThat(next.at("/pageInfo/hasNextPage").asBoolean()).isFalse();
    }

    @Test
    void searchMatchesTheBeginningsOfWordsAndRanksNamesFirst() {
        // Matching ignores case and matches only at the start of a word: "HEL" finds "hello", but
        // "ello", which lies inside that word, finds nothing.
        assertThat(search("query: \"HEL\"")).containsExactly("Replace hello");
        assertThat(search("query: \"ello\"")).isEmpty();
        // "hello" begins a word of the name of one, "marks" one of the description of the other
        assertThat(search("query: \"marks hello\"")).containsExactly("Replace hello", "Find todo and replace");
    }

    /**
     * The names of the recipes found by "zap hello todo", or by the query among the arguments.
     */
    List<String> search(String arguments) {
        String query = arguments.contains("query:") ? arguments : "query: \"zap hello todo\", " + arguments;
        List<String> names = new ArrayList<>();
        client.query("{ searchRecipes(%s) { edges { node { name } } } }".formatted(query))
                .at("/data/searchRecipes/edges").forEach(edge -> names.add(edge.at("/node/name").asText()));
        return names;
    }
}
