/*
 * Converts OpenRewrite descriptors into the GraphQL models in io.moderne.dx.types, through static
 * methods with no mutable state. toRecipe recurses through nested recipe lists and delegates
 * options, data tables and columns to small field-by-field mappers. toCategoryResults wraps each
 * converted category in a DataFetcherResult whose local context is the source CategoryTree, so
 * data fetchers for nested fields can reach it. toRecipeArtifact copies the resolved coordinates
 * and, for dated snapshots, also tries to parse a UTC timestamp.
 */
package io.moderne.dx.recipe;

import graphql.execution.DataFetcherResult;

import io.moderne.dx.types.Column;
import io.moderne.dx.types.DataTable;
import io.moderne.dx.types.Option;
import io.moderne.dx.types.Recipe;
import io.moderne.dx.types.RecipeArtifact;
import io.moderne.dx.types.RecipeCategory;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import org.openrewrite.config.CategoryDescriptor;
import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.config.DataTableDescriptor;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import reactor.core.publisher.Flux;

public final class RecipeConverter {

    /**
     * Only static conversions live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private RecipeConverter() {
    }

    /**
     * Expects eight date digits, a dot, then six time digits, which is the segment the regex in
     * toRecipeArtifact extracts; DateTimeFormatter is immutable, so one shared instance serves all
     * calls.
     */
    private static final DateTimeFormatter snapshotFormatter = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss");

    public static RecipeArtifact toRecipeArtifact(ResolvedGroupArtifactVersion recipeArtifact) {
        RecipeArtifact.Builder artifactBuilder = RecipeArtifact.newBuilder()
                .groupId(recipeArtifact.getGroupId())
                .artifactId(recipeArtifact.getArtifactId())
                .version(recipeArtifact.getVersion())
                .repositoryUrl(recipeArtifact.getRepository())
                .datedSnapshotVersion(recipeArtifact.getDatedSnapshotVersion());

        // SNAPSHOT timestamps
        String datedSnapshotVersion = recipeArtifact.getDatedSnapshotVersion();
        // Without a dated snapshot version, snapshotTime is never set.
        if (datedSnapshotVersion != null) {
            try {
                artifactBuilder = artifactBuilder.datedSnapshotVersion(datedSnapshotVersion);

                // Keeps the segment before the build number, so a version that itself contains a
                // dash, such as 1.0-beta, is read too. With no match, replaceAll returns the whole
                // string, which then fails to parse, and snapshotTime stays unset.
                String timestampStr = recipeArtifact.getDatedSnapshotVersion().replaceAll(".*-([^-]+)-[^-]*", "$1");
                // LocalDateTime::from needs both the date and time fields, and the result is taken
                // as UTC; only DateTimeParseException is swallowed, so any other exception still
                // propagates.
                artifactBuilder = artifactBuilder.snapshotTime(snapshotFormatter.parse(timestampStr, LocalDateTime::from).atOffset(ZoneOffset.UTC));
            } catch (DateTimeParseException ignored) {
                // Due to the potentially malformed SNAPSHOT time string
            }
        }

        // The artifact is built whether or not the timestamp parsed, so a malformed snapshot
        // string loses only snapshotTime.
        return artifactBuilder.build();
    }

    /**
     * Emits one result per category in the collection's iteration order, and an empty collection
     * gives an empty Flux; each conversion runs as its element is emitted.
     */
    public static Flux<DataFetcherResult<RecipeCategory>> toCategoryResults(Collection<? extends CategoryTree<?>> categories) {
        return Flux.fromIterable(categories)
                .map(descriptor ->
                        DataFetcherResult.<RecipeCategory>newResult()
                                .data(toRecipeCategory(descriptor))
                                .localContext(descriptor)
                                .build()
                );
    }

    /**
     * Converts an OpenRewrite CategoryDescriptor into the category model,
     * including the total number of recipes in the category
     *
     * @param categoryTree the OpenRewrite category tree to convert
     * @return the converted category model
     */
    private static RecipeCategory toRecipeCategory(CategoryTree<?> categoryTree) {
        CategoryDescriptor categoryDescriptor = categoryTree.getDescriptor();
        // Tags are copied into a new ArrayList so the model holds its own list, while
        // totalRecipeCount is taken from the tree rather than from the descriptor.
        return RecipeCategory.newBuilder()
                .id(categoryDescriptor.getPackageName())
                .name(categoryDescriptor.getDisplayName())
                .description(categoryDescriptor.getDescription())
                .tags(new ArrayList<>(categoryDescriptor.getTags()))
                .totalRecipeCount(categoryTree.getRecipeCount())
                .build();
    }

    /**
     * Sub-recipes are converted by calling this method recursively, so the whole nested recipe
     * list is built eagerly. A maintainer's logo becomes its toString form, or null when absent.
     */
    public static Recipe toRecipe(RecipeDescriptor recipe) {
        return Recipe.newBuilder()
                .id(recipe.getName())
                .name(recipe.getDisplayName())
                .description(recipe.getDescription())
                .tags(new ArrayList<>(recipe.getTags()))
                .options(recipe.getOptions().stream().map(RecipeConverter::toOption).collect(Collectors.toList()))
                .dataTables(recipe.getDataTables().stream().map(RecipeConverter::toDataTable).collect(Collectors.toList()))
                .recipeList(recipe.getRecipeList().stream().map(RecipeConverter::toRecipe).collect(Collectors.toList()))
                .totalRecipes(countRecipes(recipe))
                .timeSavings(recipe.getEstimatedEffortPerOccurrence())
                .maintainers(recipe.getMaintainers().stream()
                        .map(m -> new io.moderne.dx.types.Maintainer(m.getMaintainer(), m.getLogo() != null ? m.getLogo()
                                .toString() : null))
                        .collect(Collectors.toList()))
                .contributors(recipe.getContributors().stream()
                        .map(c -> new io.moderne.dx.types.Contributor(c.getName(), c.getEmail(), c.getLineCount()))
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Columns are gathered with Stream.toList, which gives an unmodifiable list, unlike the
     * Collectors.toList lists built in toRecipe.
     */
    private static DataTable toDataTable(DataTableDescriptor dataTableDescriptor) {
        return new DataTable(
                dataTableDescriptor.getName(),
                dataTableDescriptor.getDisplayName(),
                dataTableDescriptor.getDescription(),
                dataTableDescriptor.getColumns().stream().map(RecipeConverter::toColumn).toList()
        );
    }

    /**
     * Arguments are positional, so their order must match the Option constructor's parameter
     * order.
     */
    private static Option toOption(OptionDescriptor optionDescriptor) {
        return new Option(
                optionDescriptor.getName(),
                optionDescriptor.getType(),
                optionDescriptor.getDisplayName(),
                optionDescriptor.getDescription(),
                optionDescriptor.getExample(),
                optionDescriptor.getValid(),
                optionDescriptor.isRequired(),
                optionDescriptor.getValue()
        );
    }

    /**
     * As with toOption, the argument order must match the Column constructor.
     */
    private static Column toColumn(ColumnDescriptor columnDescriptor) {
        return new Column(
                columnDescriptor.getName(),
                columnDescriptor.getDisplayName(),
                columnDescriptor.getDescription(),
                columnDescriptor.getType()
        );
    }

    /**
     * Counts the recipe itself plus every recipe nested below it at any depth. For example, a root
     * with one leaf child and one child that holds three leaves gives 1 + 1 + (1 + 3) = 6.
     */
    private static int countRecipes(RecipeDescriptor recipe) {
        return 1 + recipe.getRecipeList()
                .stream()
                .mapToInt(RecipeConverter::countRecipes)
                .sum();
    }
}
