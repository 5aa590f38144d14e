/*
 * Serves the recipe catalog over GraphQL: queries for recipe deployments, artifacts, categories
 * and recipe search, child fetchers that fill in fields of RecipeCategory, Recipe and measure
 * types, and one mutation that deploys a recipe artifact. Most top-level operations hand their
 * reactive result to the audit log together with the caller's email header, which defaults to
 * "dev@null" when absent. Recipe and category data comes from the marketplace's category tree. The
 * RecipeCategory child fetchers read a CategoryTree from the local context, so category results
 * must carry that tree. Lookups that block run inside fromCallable, and some are moved onto the
 * bounded elastic scheduler.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsData;
import com.netflix.graphql.dgs.DgsDataFetchingEnvironment;
import com.netflix.graphql.dgs.DgsEntityFetcher;
import com.netflix.graphql.dgs.DgsMutation;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;
import com.netflix.graphql.dgs.exceptions.DgsBadRequestException;
import com.netflix.graphql.dgs.exceptions.DgsEntityNotFoundException;

import graphql.execution.DataFetcherResult;
import graphql.relay.Connection;
import graphql.relay.SimpleListConnection;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.SelectedField;

import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.dx.auditlog.AuditAction;
import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.graphql.ExtendedRelayConnection;
import io.moderne.dx.recipe.RecipeConverter;
import io.moderne.dx.recipe.RecipeDeployer;
import io.moderne.dx.types.Measure;
import io.moderne.dx.types.Recipe;
import io.moderne.dx.types.RecipeArtifact;
import io.moderne.dx.types.RecipeCategory;
import io.moderne.dx.types.RecipeCategoryBreadcrumb;
import io.moderne.dx.types.RecipeDeploymentResult;
import io.moderne.dx.types.RecipeDeploymentState;
import io.moderne.dx.types.RecipeSortKey;
import io.moderne.dx.types.SecurityMeasure;
import io.moderne.dx.types.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.maven.tree.GroupArtifact;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import static org.openrewrite.internal.StringUtils.matchesGlob;

@DgsComponent
@SuppressWarnings("unused")
@AllArgsConstructor
@Slf4j
public class RecipeDataFetcher {

    /**
     * Accepts dot-separated segments of ASCII letters and digits, for example
     * "org.openrewrite.java". It rejects empty segments ("org..java"), leading or trailing dots,
     * hyphens and underscores.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern
        .compile("^[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*$");
    private final AuditLog auditLog;
    private final RecipeDeployer recipeDeployer;
    private final RecipeMarketplace recipeMarketplace;
    private final DxConfiguration config;

    @DgsQuery
    Flux<RecipeDeploymentResult> latestRecipeDeployments(
        @InputArgument String groupId,
        @InputArgument String artifactId,
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email
    ) {
        // Keeps only deployments whose artifact matches both glob patterns, groupId against
        // groupId and artifactId against artifactId.
        return auditLog.auditEach(
            email,
            "recipe.deployments",
            "get.latest.recipe.deployment",
            AuditAction.Read,
            "Get latest recipe deployments.",
            recipeDeployer.findDeployments(result -> matchesGlob(result.getArtifact().getGroupId(),
                groupId) &&
                matchesGlob(result.getArtifact().getArtifactId(), artifactId))
        );
    }

    @DgsQuery
    Mono<RecipeDeploymentResult> recipeDeployment(
        @InputArgument String id,
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email
    ) {
        // next() takes the first deployment with an equal id. When none matches, switchIfEmpty
        // turns the empty result into a not-found error instead of a null field.
        return auditLog.auditMono(
            email,
            "recipe.deployments",
            "get.recipe.deployment",
            AuditAction.Read,
            "Get recipe deployment with id " + id + ".",
            recipeDeployer.findDeployments(result -> result.getId().equals(id)).next().switchIfEmpty(Mono.error(new DgsEntityNotFoundException("Recipe deployment not found.")))
        );
    }

    @DgsQuery
    Flux<RecipeDeploymentResult> recipeDeployments(
        @InputArgument @Nullable RecipeDeploymentState state,
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email
    ) {
        // A null state disables the filter and returns every deployment. Otherwise only
        // deployments whose state is the same enum constant are returned.
        return auditLog.auditEach(
            email,
            "recipe.deployments",
            "get.recipe.deployments",
            AuditAction.Read,
            state == null ? "Get all recipe deployments." : "Get all recipe deployments with state " + state.name() + ".",
            recipeDeployer.findDeployments(result -> state == null || result.getState() == state)
        );
    }

    @DgsQuery
    public Flux<RecipeArtifact> recipeArtifacts(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email) {
        // The whole list is audited once as a single Mono and only then flattened into a Flux. The
        // marketplace lookup runs on the bounded elastic scheduler because it is wrapped in a
        // blocking callable.
        return auditLog.auditMono(
            email,
            "recipe.artifacts",
            "get.recipe.artifacts",
            AuditAction.Read,
            "Get all recipe artifacts currently loaded into the catalog.",
            Mono.fromCallable(() -> recipeMarketplace.countByArtifact()
                .keySet()
                .stream()
                .map(RecipeConverter::toRecipeArtifact)
                .collect(Collectors.toList()))
        ).flatMapMany(Flux::fromIterable)
            .subscribeOn(Schedulers.boundedElastic());
    }

    @DgsQuery
    public Flux<DataFetcherResult<RecipeCategory>> categories(
        @InputArgument @Nullable String categoryId,
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email
    ) {
        // Used only in the audit message: a null or blank id is described as "root".
        String categoryName = StringUtils.isBlank(categoryId) ? "root" : categoryId;
        return auditLog.auditEach(
            email,
            "recipes",
            "get.recipe.categories",
            AuditAction.Read,
            "Get categories of " + categoryName + '.',
            Flux.defer(() -> {
                Collection<CategoryTree<GroupArtifact>> categories;
                // A null or blank id lists the top-level categories. Any other id must pass the
                // package-name pattern before the tree is queried.
                if (categoryId == null || categoryId.isBlank()) {
                    categories = recipeMarketplace.categoryTree().getCategories();
                } else {
                    if (!PACKAGE_NAME_PATTERN.matcher(categoryId).matches()) {
                        throw new DgsBadRequestException("categoryId must be a valid Java package name (or not specified)");
                    }
                    CategoryTree<GroupArtifact> category = recipeMarketplace.categoryTree().getCategory(categoryId);
                    if (category == null) {
                        // An id that is well-formed but not present in the tree is reported as not
                        // found, not as an empty list.
                        throw new DgsEntityNotFoundException();
                    }
                    categories = List.of(category);
                }
                return RecipeConverter.toCategoryResults(categories);
            })
        );
    }

    @DgsData(parentType = "RecipeCategory")
    public Flux<DataFetcherResult<RecipeCategory>> categories(DgsDataFetchingEnvironment dfe) {
        // The raw CategoryTree placed in the local context by the parent category result. Its
        // subcategories are converted the same way, so each nested level carries its own tree.
        CategoryTree tree = dfe.getLocalContext();
        return RecipeConverter.toCategoryResults(tree.getCategories());
    }

    @DgsData(parentType = "RecipeCategory")
    public List<Recipe> recipes(DgsDataFetchingEnvironment dfe) {
        CategoryTree<?> tree = dfe.getLocalContext();
        // Sized from the tree's recipe count so the list does not have to grow while the
        // descriptors are converted.
        List<Recipe> recipes = new ArrayList<>(tree.getRecipeCount());
        for (RecipeDescriptor rd : tree.getRecipes()) {
            recipes.add(RecipeConverter.toRecipe(rd));
        }
        return recipes;
    }

    @DgsQuery
    public Mono<Recipe> recipe(@InputArgument String id, @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email) {
        return auditLog.auditMono(
            email,
            "recipes",
            "get.recipe",
            AuditAction.Read,
            "Get a specific recipe and its details.",
            findRecipeById(id)
        );
    }

    @DgsEntityFetcher(name = "Recipe")
    public Mono<Recipe> recipeEntityFetcher(Map<String, Object> recipe) {
        // Federation entity resolution: the representation's "id" key is the recipe name passed to
        // the catalog lookup.
        return findRecipeById((String) recipe.get("id"));
    }

    @SuppressWarnings("DataFlowIssue")
    @DgsData.List({
        @DgsData(parentType = "SecurityMeasure"),
        @DgsData(parentType = "Measure"),
    })
    public Mono<Recipe> recipe(DataFetchingEnvironment dfe) {
        Recipe recipe;
        if (dfe.getSource() instanceof Measure) {
            recipe = dfe.<Measure>getSource().getRecipe();
        } else if (dfe.getSource() instanceof SecurityMeasure) {
            recipe = dfe.<SecurityMeasure>getSource().getRecipe();
        } else {
            return Mono.empty();
        }
        // Collects the selected Recipe fields other than id and options. These two are already
        // held by the measure's embedded recipe.
        Collection<String> properties = dfe.getSelectionSet()
            .getImmediateFields()
            .stream()
            .map(SelectedField::getFullyQualifiedName)
            .filter(f -> !f.equals("Recipe.id") && !f.equals("Recipe.options"))
            .collect(Collectors.toSet());
        // When the query asks only for id and/or options, a stub is built from the embedded recipe
        // and the catalog lookup is skipped. Selecting "name" as well forces the full lookup
        // below.
        if (properties.isEmpty()) {
            return Mono.just(Recipe.newBuilder()
                .id(recipe.getId())
                .options(recipe.getOptions())
                .build());
        }
        return findRecipeById(recipe.getId())
            .map(r -> {
                // The full catalog recipe keeps the measure's options when the measure has them,
                // so options configured on the measure win over the catalog's.
                if (recipe.getOptions() != null) {
                    r.setOptions(recipe.getOptions());
                }
                return r;
            });
    }

    private Mono<Recipe> findRecipeById(String id) {
        // fromCallable completes empty when getRecipe returns null, and switchIfEmpty turns that
        // empty result into a not-found error naming the id.
        return Mono.fromCallable(() -> recipeMarketplace.categoryTree().getRecipe(id))
            .switchIfEmpty(Mono.error(new DgsEntityNotFoundException("Recipe not found for " + id)))
            .map(RecipeConverter::toRecipe);
    }

    @DgsQuery
    public Mono<ExtendedRelayConnection<Recipe>> searchRecipes(
        @InputArgument String query,
        @InputArgument Integer first,
        @InputArgument SortOrder sortOrder,
        @InputArgument RecipeSortKey sortBy,
        @InputArgument @Nullable String after,
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email,
        DataFetchingEnvironment env
    ) {
        return auditLog.auditWith(
            email,
            "recipes",
            "search.recipes",
            AuditAction.Read,
            "Search for recipes for query \"${query}\" in the catalog.",
            args -> Mono.fromCallable(() -> {
                // Records the query in the audit arguments inside the callable, so it is captured
                // when the search actually runs.
                args.addArgument("query", query);
                Comparator<Recipe> recipeComparator = recipeComparator(sortOrder, sortBy);

                // Checked before searching. findRecipes is given Integer.MAX_VALUE, so all hits
                // are fetched and paging is left to the connection below.
                recipeMarketplace.assertInstalled();
                List<String> recipeNames = recipeMarketplace.findRecipes(String.join(" ", query), Integer.MAX_VALUE).stream()
                    .map(RecipeDescriptor::getName)
                    .toList();

                // Names the category tree cannot resolve are dropped, and the rest are converted
                // and sorted. SimpleListConnection.get(env) then slices the sorted list using the
                // paging arguments of the request.
                Connection<Recipe> connection = new SimpleListConnection<>(
                    recipeNames.stream()
                        .map(recipe -> recipeMarketplace.categoryTree().getRecipe(recipe))
                        .filter(Objects::nonNull)
                        .map(RecipeConverter::toRecipe)
                        .sorted(recipeComparator)
                        .collect(Collectors.toList())
                ).get(env);
                // The total passed along is the number of search hits before resolution and
                // paging, not the size of the returned page.
                return new ExtendedRelayConnection<>(connection.getEdges(), connection.getPageInfo(), recipeNames.size());
            })
        );
    }

    @SuppressWarnings("Convert2Lambda")
    private Comparator<Recipe> recipeComparator(SortOrder sortOrder, RecipeSortKey sortBy) {
        Comparator<Recipe> recipeComparator;
        // DEFAULT treats all recipes as equal. Stream.sorted is stable for ordered streams, so the
        // search engine's order is kept.
        if (RecipeSortKey.DEFAULT.equals(sortBy)) {
            recipeComparator = new Comparator<Recipe>() {
                @Override
                public int compare(Recipe o1, Recipe o2) {
                    return 0;
                }
            };
        } else if (RecipeSortKey.TOTAL_RECIPES.equals(sortBy)) {
            recipeComparator = new Comparator<Recipe>() {
                @Override
                public int compare(Recipe o1, Recipe o2) {
                    // Only DESC sorts descending, and any other order, including null, sorts
                    // ascending. With totals 3 and 7 under DESC, compare(3, 7) returns 7 - 3 = 4,
                    // so 7 comes first.
                    return SortOrder.DESC.equals(sortOrder)
                        ? o2.getTotalRecipes() - o1.getTotalRecipes()
                        : o1.getTotalRecipes() - o2.getTotalRecipes();
                }
            };
        } else {
            // Sort by name
            recipeComparator = new Comparator<Recipe>() {
                @Override
                public int compare(Recipe o1, Recipe o2) {
                    // This branch is the reverse of the totals branch: only ASC sorts ascending,
                    // and any other order, including null, sorts names descending, ignoring case.
                    return SortOrder.ASC.equals(sortOrder)
                        ? o1.getName().compareToIgnoreCase(o2.getName())
                        : o2.getName().compareToIgnoreCase(o1.getName());
                }
            };
        }
        return recipeComparator;
    }

    @DgsData(parentType = "RecipeCategory")
    public List<RecipeCategoryBreadcrumb> breadcrumbs(DgsDataFetchingEnvironment dfe) {
        RecipeCategory source = dfe.getSource();
        // Breadcrumbs are the ancestor prefixes of the category id. The first two segments and the
        // category itself are skipped. For "org.openrewrite.java.spring.boot" (5 segments) the
        // loop runs i = 2 and 3 and yields "org.openrewrite.java" and
        // "org.openrewrite.java.spring".
        String[] categoryPath = source.getId().split("\\.");
        List<RecipeCategoryBreadcrumb> out = new ArrayList<>();
        for (int i = 2; i < categoryPath.length - 1; i++) {
            CategoryTree cat = recipeMarketplace.categoryTree().getCategory(Arrays.copyOfRange(categoryPath, 0, i + 1));
            // The first ancestor missing from the tree ends the trail, so only a contiguous chain
            // from the top is returned.
            if (cat == null) {
                break;
            }
            out.add(new RecipeCategoryBreadcrumb(cat.getDescriptor().getPackageName(), cat.getDescriptor().getDisplayName()));
        }
        return out;
    }

    @DgsData(parentType = "Recipe")
    public @Nullable Mono<RecipeArtifact> recipeArtifact(DgsDataFetchingEnvironment dfe) {
        Recipe source = dfe.getSource();
        return Mono.fromCallable(() -> {
            // A recipe with no owning group makes the callable return null, which fromCallable
            // turns into an empty Mono, so the field resolves to null.
            GroupArtifact recipeGroup = recipeMarketplace.categoryTree().getRecipeGroup(source.getId());
            if (recipeGroup == null) {
                return null;
            }
            // Matches on group and artifact id only, so whichever loaded version the key set
            // yields is used. flatMap(Function.identity()) unwraps the inner Mono returned by the
            // callable.
            return Mono.justOrEmpty(recipeMarketplace.countByArtifact().keySet().stream()
                    .filter(artifact -> artifact.getGroupId().equals(recipeGroup.getGroupId()) && artifact.getArtifactId().equals(recipeGroup.getArtifactId()))
                    .findAny()
                    .map(RecipeConverter::toRecipeArtifact)
                    .orElse(null));
        }).flatMap(Function.identity()).subscribeOn(Schedulers.boundedElastic());
    }

    @DgsMutation
    public Mono<RecipeDeploymentResult> loadRecipes(
        @InputArgument String groupId,
        @InputArgument String artifactId,
        @InputArgument String version,
        @InputArgument @Nullable String datedSnapshotVersion,
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email,
        @RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) @Nullable String token
    ) {
        return auditLog.auditWith(
            email,
            "recipe.artifacts",
            "load.recipes",
            AuditAction.Update,
            "Load/deploy recipe artifact ${groupId}:${artifactId}:${version} into the recipe catalog.",
            args -> Mono.defer(() -> {
                // The arguments are recorded before the token check, so rejected attempts are
                // audited with the coordinates they asked for. datedSnapshotVersion is not
                // recorded.
                args.addArgument("groupId", groupId);
                args.addArgument("artifactId", artifactId);
                args.addArgument("version", version);
                // Every "Bearer" substring is removed and the rest is trimmed, so "Bearer abc" is
                // checked as "abc" against the configured tokens. A missing header or a token not
                // in the configuration falls through to the rejection below.
                if (token != null && config.getToken().contains(token.replace("Bearer", "").trim())) {
                    return recipeDeployer.deploy(groupId, artifactId, version, datedSnapshotVersion);
                }
                // Thrown inside Mono.defer, so it reaches the caller as an error signal of the
                // returned Mono.
                throw new DgsBadRequestException("Invalid token or unauthorized.");
            })
        );
    }
}
