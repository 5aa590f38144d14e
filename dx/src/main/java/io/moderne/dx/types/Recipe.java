/*
 * Describes a recipe by id, name, description, YAML text, tags, data tables, options, a total
 * count, an artifact, time savings, maintainers and contributors. It nests child recipes in
 * recipeList, so one Recipe can be the root of a tree. It is a mutable value set through the
 * constructor, setters or the nested Builder, and equals, hashCode and toString each cover all
 * thirteen fields. Because recipeList holds Recipe objects, those three methods recurse into every
 * child, so their cost grows with the size of the whole tree.
 */
package io.moderne.dx.types;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class Recipe {
    private String id;
    private String name;
    private String description;
    /**
     * Stored as plain text; this class neither parses nor checks it.
     */
    private String yaml;
    private List<String> tags;
    private List<DataTable> dataTables;
    /**
     * Each Option compares all of its own fields, including its current value, so two recipes that
     * differ only in one option's value are unequal.
     */
    private List<Option> options;
    /**
     * Child recipes of the same type. equals compares them in order, so the same children in a
     * different order give unequal recipes.
     */
    private List<Recipe> recipeList;
    /**
     * Set directly and not derived from recipeList in this class. As a primitive int it is 0 when
     * never set, and equals compares it with ==.
     */
    private int totalRecipes;
    private RecipeArtifact recipeArtifact;
    /**
     * Compared with Duration.equals, which matches seconds and nanoseconds, so PT60S and PT1M are
     * equal, while null differs from Duration.ZERO.
     */
    private Duration timeSavings;
    private List<Maintainer> maintainers;
    private List<Contributor> contributors;

    public Recipe() {
    }

    /**
     * Takes thirteen positional arguments in the same order as the fields above, with totalRecipes
     * as the only primitive.
     */
    public Recipe(String id, String name, String description, String yaml, List<String> tags, List<DataTable> dataTables, List<Option> options, List<Recipe> recipeList, int totalRecipes, RecipeArtifact recipeArtifact, Duration timeSavings, List<Maintainer> maintainers, List<Contributor> contributors) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.yaml = yaml;
        this.tags = tags;
        this.dataTables = dataTables;
        this.options = options;
        this.recipeList = recipeList;
        this.totalRecipes = totalRecipes;
        this.recipeArtifact = recipeArtifact;
        this.timeSavings = timeSavings;
        this.maintainers = maintainers;
        this.contributors = contributors;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getYaml() {
        return yaml;
    }

    public void setYaml(String yaml) {
        this.yaml = yaml;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<DataTable> getDataTables() {
        return dataTables;
    }

    public void setDataTables(List<DataTable> dataTables) {
        this.dataTables = dataTables;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public List<Recipe> getRecipeList() {
        return recipeList;
    }

    public void setRecipeList(List<Recipe> recipeList) {
        this.recipeList = recipeList;
    }

    public int getTotalRecipes() {
        return totalRecipes;
    }

    public void setTotalRecipes(int totalRecipes) {
        this.totalRecipes = totalRecipes;
    }

    public RecipeArtifact getRecipeArtifact() {
        return recipeArtifact;
    }

    public void setRecipeArtifact(RecipeArtifact recipeArtifact) {
        this.recipeArtifact = recipeArtifact;
    }

    public Duration getTimeSavings() {
        return timeSavings;
    }

    public void setTimeSavings(Duration timeSavings) {
        this.timeSavings = timeSavings;
    }

    public List<Maintainer> getMaintainers() {
        return maintainers;
    }

    public void setMaintainers(List<Maintainer> maintainers) {
        this.maintainers = maintainers;
    }

    public List<Contributor> getContributors() {
        return contributors;
    }

    public void setContributors(List<Contributor> contributors) {
        this.contributors = contributors;
    }

    @Override
    public String toString() {
        // Nested values print through their own toString, so recipeList expands into the full text
        // of every child recipe, and each Option prints all of its fields.
        return """
                Recipe{id='%s',name='%s',description='%s',yaml='%s',tags='%s',dataTables='%s',options='%s',recipeList='%s',totalRecipes='%s',recipeArtifact='%s',timeSavings='%s',maintainers='%s',contributors='%s'}\
                """
                .formatted(id, name, description, yaml, tags, dataTables, options, recipeList, totalRecipes, recipeArtifact, timeSavings, maintainers, contributors);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Recipe recipe = (Recipe) o;
        // Compares id and name first, but && still reaches the lists whenever the earlier fields
        // match, and recipeList then recurses into each child's equals.
        return
                Objects.equals(id, recipe.id) && Objects.equals(name, recipe.name) && Objects.equals(description, recipe.description) && Objects.equals(yaml, recipe.yaml) && Objects.equals(tags, recipe.tags) && Objects.equals(dataTables, recipe.dataTables) && Objects.equals(options, recipe.options) && Objects.equals(recipeList, recipe.recipeList) && totalRecipes == recipe.totalRecipes && Objects.equals(recipeArtifact, recipe.recipeArtifact) && Objects.equals(timeSavings, recipe.timeSavings) && Objects.equals(maintainers, recipe.maintainers) && Objects.equals(contributors, recipe.contributors);
    }

    @Override
    public int hashCode() {
        // Objects.hash hashes each list by its elements, so the hash walks the whole child tree.
        // It changes whenever a child recipe is edited after the parent has been put in a hash set
        // or map.
        return Objects.hash(id, name, description, yaml, tags, dataTables, options, recipeList, totalRecipes, recipeArtifact, timeSavings, maintainers, contributors);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String id;

        private String name;

        private String description;

        private String yaml;

        private List<String> tags;

        private List<DataTable> dataTables;

        private List<Option> options;

        private List<Recipe> recipeList;

        /**
         * Defaults to 0 in the Builder, just as in Recipe.
         */
        private int totalRecipes;

        private RecipeArtifact recipeArtifact;

        private Duration timeSavings;

        private List<Maintainer> maintainers;

        private List<Contributor> contributors;

        /**
         * Each call returns a new Recipe that shares the builder's list and object references, so
         * building twice gives two equal recipes backed by the same lists.
         */
        public Recipe build() {
            Recipe value = new Recipe();
            value.id = this.id;
            value.name = this.name;
            value.description = this.description;
            value.yaml = this.yaml;
            value.tags = this.tags;
            value.dataTables = this.dataTables;
            value.options = this.options;
            value.recipeList = this.recipeList;
            value.totalRecipes = this.totalRecipes;
            value.recipeArtifact = this.recipeArtifact;
            value.timeSavings = this.timeSavings;
            value.maintainers = this.maintainers;
            value.contributors = this.contributors;
            return value;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder yaml(String yaml) {
            this.yaml = yaml;
            return this;
        }

        public Builder tags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder dataTables(List<DataTable> dataTables) {
            this.dataTables = dataTables;
            return this;
        }

        public Builder options(List<Option> options) {
            this.options = options;
            return this;
        }

        /**
         * Takes the caller's list itself, so adding a child to it later changes the tree, equality
         * and hash of each Recipe built from it.
         */
        public Builder recipeList(List<Recipe> recipeList) {
            this.recipeList = recipeList;
            return this;
        }

        public Builder totalRecipes(int totalRecipes) {
            this.totalRecipes = totalRecipes;
            return this;
        }

        public Builder recipeArtifact(RecipeArtifact recipeArtifact) {
            this.recipeArtifact = recipeArtifact;
            return this;
        }

        /**
         * Any Duration is stored as given, null included.
         */
        public Builder timeSavings(Duration timeSavings) {
            this.timeSavings = timeSavings;
            return this;
        }

        public Builder maintainers(List<Maintainer> maintainers) {
            this.maintainers = maintainers;
            return this;
        }

        public Builder contributors(List<Contributor> contributors) {
            this.contributors = contributors;
            return this;
        }
    }
}
