/*
 * Describes one node of a recipe category tree: its identity and text, the breadcrumb trail above
 * it, the recipes it holds directly and its child categories, each of which is again a
 * RecipeCategory. The constructor, setters and Builder all store lists by reference. A caller that
 * later changes a list it passed in therefore also changes this object. equals, hashCode and
 * toString walk the whole subtree.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class RecipeCategory {
    private String id;
    private String name;
    private List<RecipeCategoryBreadcrumb> breadcrumbs;
    private String description;
    private List<String> tags;
    private List<Recipe> recipes;
    private List<RecipeCategory> categories;
    /**
     * Set independently of recipes and never computed here, so it can differ from recipes.size().
     * For example, a Builder given three recipes but no totalRecipeCount call builds a category
     * whose count is 0.
     */
    private int totalRecipeCount;

    public RecipeCategory() {
    }

    /**
     * Stores all eight arguments as given, with no copies and no null checks.
     */
    public RecipeCategory(String id, String name, List<RecipeCategoryBreadcrumb> breadcrumbs, String description, List<String> tags, List<Recipe> recipes, List<RecipeCategory> categories, int totalRecipeCount) {
        this.id = id;
        this.name = name;
        this.breadcrumbs = breadcrumbs;
        this.description = description;
        this.tags = tags;
        this.recipes = recipes;
        this.categories = categories;
        this.totalRecipeCount = totalRecipeCount;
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

    public List<RecipeCategoryBreadcrumb> getBreadcrumbs() {
        return breadcrumbs;
    }

    public void setBreadcrumbs(List<RecipeCategoryBreadcrumb> breadcrumbs) {
        this.breadcrumbs = breadcrumbs;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Recipe> getRecipes() {
        return recipes;
    }

    public void setRecipes(List<Recipe> recipes) {
        this.recipes = recipes;
    }

    public List<RecipeCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<RecipeCategory> categories) {
        this.categories = categories;
    }

    public int getTotalRecipeCount() {
        return totalRecipeCount;
    }

    public void setTotalRecipeCount(int totalRecipeCount) {
        this.totalRecipeCount = totalRecipeCount;
    }

    @Override
    public String toString() {
        // Embeds the toString of every breadcrumb, recipe and child category, so the text grows
        // with the size of the subtree. The int count is boxed for %s and prints as 0 when unset.
        return """
                RecipeCategory{id='%s',name='%s',breadcrumbs='%s',description='%s',tags='%s',recipes='%s',categories='%s',totalRecipeCount='%s'}\
                """
                .formatted(id, name, breadcrumbs, description, tags, recipes, categories, totalRecipeCount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecipeCategory recipeCategory = (RecipeCategory) o;
        // List.equals compares element by element in order, so tags [a, b] and [b, a] make two
        // categories unequal, and child categories are compared recursively. The tree must hold no
        // cycle: a category that contains itself sends equals, hashCode and toString into
        // unbounded recursion.
        return
                Objects.equals(id, recipeCategory.id) && Objects.equals(name, recipeCategory.name) && Objects.equals(breadcrumbs, recipeCategory.breadcrumbs) && Objects.equals(description, recipeCategory.description) && Objects.equals(tags, recipeCategory.tags) && Objects.equals(recipes, recipeCategory.recipes) && Objects.equals(categories, recipeCategory.categories) && totalRecipeCount == recipeCategory.totalRecipeCount;
    }

    @Override
    public int hashCode() {
        // Covers the same eight fields as equals, including the child categories, so hashing a
        // large tree visits every node.
        return Objects.hash(id, name, breadcrumbs, description, tags, recipes, categories, totalRecipeCount);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String id;

        private String name;

        private List<RecipeCategoryBreadcrumb> breadcrumbs;

        private String description;

        private List<String> tags;

        private List<Recipe> recipes;

        private List<RecipeCategory> categories;

        private int totalRecipeCount;

        /**
         * Copies references, not list contents, so two categories built from the same builder
         * share the same list objects.
         */
        public RecipeCategory build() {
            RecipeCategory value = new RecipeCategory();
            value.id = this.id;
            value.name = this.name;
            value.breadcrumbs = this.breadcrumbs;
            value.description = this.description;
            value.tags = this.tags;
            value.recipes = this.recipes;
            value.categories = this.categories;
            value.totalRecipeCount = this.totalRecipeCount;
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

        public Builder breadcrumbs(List<RecipeCategoryBreadcrumb> breadcrumbs) {
            this.breadcrumbs = breadcrumbs;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder tags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder recipes(List<Recipe> recipes) {
            this.recipes = recipes;
            return this;
        }

        public Builder categories(List<RecipeCategory> categories) {
            this.categories = categories;
            return this;
        }

        public Builder totalRecipeCount(int totalRecipeCount) {
            this.totalRecipeCount = totalRecipeCount;
            return this;
        }
    }
}
