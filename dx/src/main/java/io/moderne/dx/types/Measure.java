/*
 * Pairs a name with a Recipe as a mutable value. equals, hashCode and toString all reach into the
 * Recipe, so each costs as much as the Recipe's own version, which walks that recipe's nested
 * lists and child recipes.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class Measure {
    private String name;
    private Recipe recipe;

    public Measure() {
    }

    public Measure(String name, Recipe recipe) {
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
        // The recipe is inserted through %s, so the whole Recipe toString text, nested recipes
        // included, appears inside the quotes.
        return """
                Measure{name='%s',recipe='%s'}\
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
        Measure measure = (Measure) o;
        return
                Objects.equals(name, measure.name) && Objects.equals(recipe, measure.recipe);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, recipe);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private Recipe recipe;

        /**
         * The Recipe reference is shared and not copied, so later changes to that Recipe show in
         * every Measure built from this builder.
         */
        public Measure build() {
            Measure value = new Measure();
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
