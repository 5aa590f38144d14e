/*
 * Pairs an option name with an untyped value and adds value equality and a fluent builder. Because
 * the value is a plain Object, equals, hashCode and toString all pass on to whatever runtime type
 * it holds.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.Objects;

/**
 * A recipe option as the organization service sets it; the value is kept as whatever JSON it was.
 */
public class DevCenterRecipeOption {
    private String name;

    /**
     * May hold any type, or null; nothing checks what is stored.
     */
    private Object value;

    public DevCenterRecipeOption() {
    }

    public DevCenterRecipeOption(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevCenterRecipeOption{");
        builder.append("name='").append(name).append("',");
        // A null value prints as the text null inside the quotes.
        builder.append("value='").append(value).append("'");
        return builder.append("}").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DevCenterRecipeOption devCenterRecipeOption = (DevCenterRecipeOption) o;
        // Values are compared with the held type's equals, so for example Integer 1 and Long 1 are
        // unequal.
        return Objects.equals(this.name, devCenterRecipeOption.name) && Objects.equals(this.value, devCenterRecipeOption.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name,value);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private String name;

        private Object value;

        /**
         * Each call returns a new option holding the builder's current name and value.
         */
        public DevCenterRecipeOption build() {
            DevCenterRecipeOption devCenterRecipeOption = new DevCenterRecipeOption();
            devCenterRecipeOption.name = name;
            devCenterRecipeOption.value = value;
            return devCenterRecipeOption;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }
    }
}
