package io.moderne.cli.recipe;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.config.CategoryDescriptor;
import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import static java.util.Collections.emptySet;

/**
 * The installed recipe artifacts, their recipes in one category tree grouped by artifact, and the
 * index file that records the deployments so they are installed again at the next start.
 */
@Slf4j
public class RecipeMarketplace {
    /**
     * A JSON list of {@link RecipeDeployment}.
     */
    public final Path recipeIndexFile = ConfigurationDirectory.getRootDir().resolve("recipes").resolve("index.json");

    private final ObjectMapper mapper = JsonMapper.builder()
            .addModule(new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    private final CategoryTree.Root<GroupArtifact> categoryTree = CategoryTree.build();

    private final Map<GroupArtifact, Installed> installed = new ConcurrentHashMap<>();

    /**
     * Installs again the deployments recorded in the index file. A deployment whose jars can no
     * longer be read is left out.
     */
    public RecipeMarketplace() {
        if (Files.exists(recipeIndexFile)) {
            List<RecipeDeployment> deployments;
            try {
                deployments = mapper.readValue(recipeIndexFile.toFile(), new TypeReference<>() {
                });
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read the recipe index " + recipeIndexFile, e);
            }
            for (RecipeDeployment deployment : deployments) {
                try {
                    load(deployment);
                } catch (Exception e) {
                    log.warn("Unable to install the recipes of {} again", deployment.getArtifact(), e);
                }
            }
        }
    }

    /**
     * Loads the recipes of the resolved jar into the catalog, in place of any earlier version of the
     * same artifact, and records the deployment in the index file.
     */
    public synchronized void install(RecipeResolver.Resolution resolution, String deploymentId, Path indexFile) {
        load(new RecipeDeployment(deploymentId, resolution.getArtifact(), resolution.getRequested().getVersion(),
                resolution.getJar(), resolution.getClasspath()));
        save(indexFile);
    }

    public synchronized void uninstall(String groupId, String artifactId) {
        GroupArtifact groupArtifact = new GroupArtifact(groupId, artifactId);
        if (installed.remove(groupArtifact) != null) {
            categoryTree.removeAll(groupArtifact);
            save(recipeIndexFile);
        }
    }

    /**
     * The number of recipes of each installed artifact.
     */
    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        Map<ResolvedGroupArtifactVersion, Integer> counts = new LinkedHashMap<>();
        for (Installed artifact : installed.values()) {
            counts.put(artifact.deployment().getArtifact(), artifact.recipes().size());
        }
        return counts;
    }

    public CategoryTree<GroupArtifact> categoryTree() {
        return categoryTree;
    }

    /**
     * Recipes ranked by the words of the query that begin a word of their name, display name,
     * description or tags, best first. Recipes matching no word are left out, unless the query has
     * no words.
     */
    public List<RecipeDescriptor> findRecipes(String query, int limit) {
        Set<String> queryWords = words(query);
        Set<String> names = new HashSet<>();
        List<Match> matches = new ArrayList<>();
        for (Installed artifact : installed.values()) {
            for (RecipeDescriptor recipe : artifact.recipes()) {
                int score = score(recipe, queryWords);
                if ((queryWords.isEmpty() || score > 0) && names.add(recipe.getName())) {
                    matches.add(new Match(recipe, score));
                }
            }
        }
        return matches.stream()
                .sorted(Comparator.comparingInt(Match::score).reversed()
                        .thenComparing(match -> match.recipe().getName()))
                .limit(limit)
                .map(Match::recipe)
                .toList();
    }

    public void assertInstalled() {
        if (installed.isEmpty()) {
            throw new IllegalStateException("No recipes are installed. Load a recipe artifact first.");
        }
    }

    public Collection<RecipeDeployment> listDeployments() {
        return installed.values().stream()
                .map(Installed::deployment)
                .toList();
    }

    private void load(RecipeDeployment deployment) {
        if (!Files.exists(deployment.getJar())) {
            throw new UncheckedIOException(new NoSuchFileException(deployment.getJar().toString()));
        }
        List<URL> urls = new ArrayList<>();
        try {
            urls.add(deployment.getJar().toUri().toURL());
            for (Path dependency : deployment.getClasspath()) {
                urls.add(dependency.toUri().toURL());
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }

        // The descriptors are plain data, so the class loader is closed once they are listed.
        try (URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), RecipeMarketplace.class.getClassLoader())) {
            Environment environment = Environment.builder()
                    .scanJar(deployment.getJar(), deployment.getClasspath(), classLoader)
                    .build();
            Collection<RecipeDescriptor> recipes = environment.listRecipeDescriptors();
            Collection<CategoryDescriptor> categories = environment.listCategoryDescriptors();

            GroupArtifact groupArtifact = deployment.getArtifact().asGroupArtifact();
            synchronized (this) {
                categoryTree.removeAll(groupArtifact)
                        .putRecipes(groupArtifact, recipes.toArray(new RecipeDescriptor[0]))
                        .putCategories(groupArtifact, categories.toArray(new CategoryDescriptor[0]));
                installed.put(groupArtifact, new Installed(deployment, recipes));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save(Path indexFile) {
        try {
            Files.createDirectories(indexFile.getParent());
            mapper.writeValue(indexFile.toFile(), listDeployments());
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write the recipe index " + indexFile, e);
        }
    }

    /**
     * Two points for each query word that begins a word of the name or display name, otherwise one
     * when it begins a word of the description or tags.
     */
    private static int score(RecipeDescriptor recipe, Set<String> queryWords) {
        Set<String> titleWords = new HashSet<>(words(recipe.getName()));
        titleWords.addAll(words(recipe.getDisplayName()));
        Set<String> otherWords = new HashSet<>(words(recipe.getDescription()));
        for (String tag : recipe.getTags()) {
            otherWords.addAll(words(tag));
        }
        int score = 0;
        for (String queryWord : queryWords) {
            if (beginsAnyWord(queryWord, titleWords)) {
                score += 2;
            } else if (beginsAnyWord(queryWord, otherWords)) {
                score++;
            }
        }
        return score;
    }

    private static boolean beginsAnyWord(String queryWord, Set<String> words) {
        for (String word : words) {
            if (word.startsWith(queryWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower case words, with camel case names such as ChangeText split into their words.
     */
    private static Set<String> words(@Nullable String text) {
        if (text == null) {
            return emptySet();
        }
        Set<String> words = new LinkedHashSet<>();
        for (String word : text.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase().split("[^a-z0-9]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private record Installed(RecipeDeployment deployment, Collection<RecipeDescriptor> recipes) {
    }

    private record Match(RecipeDescriptor recipe, int score) {
    }
}
