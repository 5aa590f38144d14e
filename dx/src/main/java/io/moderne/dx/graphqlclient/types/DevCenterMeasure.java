/*
 * Holds a measure's name and its recipe, with field-by-field equality and a fluent builder. Both
 * fields can be changed through setters and may be null. equals and hashCode use name and recipe
 * together, so two measures are equal only when their recipes are also equal by DevCenterRecipe's
 * own equals.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.Objects;

public class DevCenterMeasure {
    private String name;

    private DevCenterRecipe recipe;

    public DevCenterMeasure() {
    }

    public DevCenterMeasure(String name, DevCenterRecipe recipe) {
        this.name = name;
        this.recipe = recipe;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DevCenterRecipe getRecipe() {
        return this.recipe;
    }

    public void setRecipe(DevCenterRecipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevCenterMeasure{");
        builder.append("name='").append(name).append("',");
        // The recipe's own toString is printed inside the quotes, so its nested text appears
        // within these braces.
        builder.append("recipe='").append(recipe).append("'");
        return builder.append("}").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, not with instanceof, so a subclass instance never equals a
        // DevCenterMeasure.
        if (o == null || getClass() != o.getClass()) return false;
        DevCenterMeasure devCenterMeasure = (DevCenterMeasure) o;
        return Objects.equals(this.name, devCenterMeasure.name) && Objects.equals(this.recipe, devCenterMeasure.recipe);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name,recipe);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private String name;

        private DevCenterRecipe recipe;

        public DevCenterMeasure build() {
            // build uses the no-argument constructor and sets the fields directly, so values never
            // set on the builder stay null and each call makes a new object.
            DevCenterMeasure devCenterMeasure = new DevCenterMeasure();
            devCenterMeasure.name = name;
            devCenterMeasure.recipe = recipe;
            return devCenterMeasure;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder recipe(DevCenterRecipe recipe) {
            this.recipe = recipe;
            return this;
        }
    }
}
