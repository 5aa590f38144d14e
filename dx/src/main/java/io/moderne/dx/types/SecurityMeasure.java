/*
 * Pairs a display name with the Recipe it refers to, with value equality over both; either field
 * may be null. Objects come from the empty constructor plus setters, the two-argument constructor
 * or the Builder, and none of these checks its input.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class SecurityMeasure {
    private String name;
    private Recipe recipe;

    public SecurityMeasure() {
    }

    public SecurityMeasure(String name, Recipe recipe) {
        this.name = name;
        this.recipe = recipe;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public String toString() {
        return """
                SecurityMeasure{name='%s',recipe='%s'}\
                """
                .formatted(name, recipe);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityMeasure securityMeasure = (SecurityMeasure) o;
        // Recipe equality is left to Recipe.equals. Two measures with the same name but different
        // recipes are unequal, and two empty measures are equal.
        return
                Objects.equals(name, securityMeasure.name) && Objects.equals(recipe, securityMeasure.recipe);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so the Recipe is hashed as well.
        return Objects.hash(name, recipe);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private Recipe recipe;

        public SecurityMeasure build() {
            SecurityMeasure value = new SecurityMeasure();
            value.name = this.name;
            value.recipe = this.recipe;
            return value;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder recipe(Recipe recipe) {
            this.recipe = recipe;
            return this;
        }
    }
}
