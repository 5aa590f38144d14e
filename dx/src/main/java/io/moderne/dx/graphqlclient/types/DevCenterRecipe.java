/*
 * Holds a recipe's name, its recipe id and its list of options, with value equality and a fluent
 * builder that mirrors the constructor. The constructor, the setter and the builder all keep the
 * caller's options list itself rather than a copy. Later changes the caller makes to that list
 * therefore show through getOptions and also change equals and hashCode.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.List;
import java.util.Objects;

public class DevCenterRecipe {
    private String name;

    private String recipeId;

    /**
     * May be null, because no default empty list is set.
     */
    private List<DevCenterRecipeOption> options;

    public DevCenterRecipe() {
    }

    public DevCenterRecipe(String name, String recipeId, List<DevCenterRecipeOption> options) {
        this.name = name;
        this.recipeId = recipeId;
        this.options = options;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecipeId() {
        return this.recipeId;
    }

    public void setRecipeId(String recipeId) {
        this.recipeId = recipeId;
    }

    public List<DevCenterRecipeOption> getOptions() {
        return this.options;
    }

    public void setOptions(List<DevCenterRecipeOption> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevCenterRecipe{");
        builder.append("name='").append(name).append("',");
        builder.append("recipeId='").append(recipeId).append("',");
        // The list prints through its own toString, which calls toString on each
        // DevCenterRecipeOption.
        builder.append("options='").append(options).append("'");
        return builder.append("}").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DevCenterRecipe devCenterRecipe = (DevCenterRecipe) o;
        // List equality compares the options in order, so the same options in a different order
        // make two recipes unequal.
        return Objects.equals(this.name, devCenterRecipe.name) && Objects.equals(this.recipeId, devCenterRecipe.recipeId) && Objects.equals(this.options, devCenterRecipe.options);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal recipes always hash alike.
        return Objects.hash(name,recipeId,options);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private String name;

        private String recipeId;

        private List<DevCenterRecipeOption> options;

        /**
         * Each call makes a new recipe and the builder keeps its values, so several recipes built
         * from one builder share the same options list.
         */
        public DevCenterRecipe build() {
            DevCenterRecipe devCenterRecipe = new DevCenterRecipe();
            devCenterRecipe.name = name;
            devCenterRecipe.recipeId = recipeId;
            devCenterRecipe.options = options;
            return devCenterRecipe;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder recipeId(String recipeId) {
            this.recipeId = recipeId;
            return this;
        }

        public Builder options(List<DevCenterRecipeOption> options) {
            this.options = options;
            return this;
        }
    }
}
