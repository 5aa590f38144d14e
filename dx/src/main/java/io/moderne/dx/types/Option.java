/*
 * Describes one named, typed option: display text, an example, a list of accepted values, a
 * required flag and a current value of any type. It is a mutable value in which any field can be
 * null. equals and hashCode cover all eight fields, so two options that differ only in their
 * current value are unequal. The nested Builder gathers the same eight fields and copies them into
 * a new Option when build is called.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class Option {
    private String name;
    private String type;
    private String displayName;
    private String description;
    private String example;
    /**
     * Order matters here because List.equals compares element by element, so the same accepted
     * values in a different order make the options unequal.
     */
    private List<String> valid;
    /**
     * A boxed Boolean has three states, and under equals null is unequal to both true and false.
     */
    private Boolean required;
    /**
     * This is held as Object, so equality falls to the stored value's own equals. An array stored
     * here compares by identity, so two arrays with equal contents make the options unequal.
     */
    private Object value;

    public Option() {
    }

    public Option(String name, String type, String displayName, String description, String example, List<String> valid, Boolean required, Object value) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        this.example = example;
        this.valid = valid;
        this.required = required;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public List<String> getValid() {
        return valid;
    }

    public void setValid(List<String> valid) {
        this.valid = valid;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Every field is printed between single quotes whether or not it is null, so a null
        // example appears as example='null'.
        return """
                Option{name='%s',type='%s',displayName='%s',description='%s',example='%s',valid='%s',required='%s',value='%s'}\
                """
                .formatted(name, type, displayName, description, example, valid, required, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Option option = (Option) o;
        return
                Objects.equals(name, option.name) && Objects.equals(type, option.type) && Objects.equals(displayName, option.displayName) && Objects.equals(description, option.description) && Objects.equals(example, option.example) && Objects.equals(valid, option.valid) && Objects.equals(required, option.required) && Objects.equals(value, option.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so options that are equal always have
        // equal hash codes.
        return Objects.hash(name, type, displayName, description, example, valid, required, value);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String type;

        private String displayName;

        private String description;

        private String example;

        private List<String> valid;

        private Boolean required;

        private Object value;

        /**
         * The local Option is named value, so value.value in the last assignment below is that
         * Option's value field, filled from the builder's own value field.
         */
        public Option build() {
            Option value = new Option();
            value.name = this.name;
            value.type = this.type;
            value.displayName = this.displayName;
            value.description = this.description;
            value.example = this.example;
            value.valid = this.valid;
            value.required = this.required;
            value.value = this.value;
            return value;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder example(String example) {
            this.example = example;
            return this;
        }

        /**
         * Stores the caller's list itself, so later edits to that list show in each Option already
         * built with it.
         */
        public Builder valid(List<String> valid) {
            this.valid = valid;
            return this;
        }

        public Builder required(Boolean required) {
            this.required = required;
            return this;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }
    }
}
