/*
 * Describes one column by name, display name, description and type, all plain strings, in a
 * mutable bean with setters, an all-args constructor and a fluent Builder. equals and hashCode
 * cover all four fields through Objects.equals and Objects.hash, so null fields are allowed and
 * two columns with every field null are equal. DataTable keeps an ordered list of these.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class Column {
    private String name;
    private String displayName;
    private String description;
    private String type;

    public Column() {
    }

    /**
     * The arguments are positional and all String, so swapping two of them still compiles, while
     * the builder names each field.
     */
    public Column(String name, String displayName, String description, String type) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The trailing backslash joins the line, so the result has no newline at the end, and %s
        // prints null as the word null, e.g.
        // Column{name='id',displayName='null',description='null',type='null'}.
        return """
                Column{name='%s',displayName='%s',description='%s',type='%s'}\
                """
                .formatted(name, displayName, description, type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Column column = (Column) o;
        return
                Objects.equals(name, column.name) && Objects.equals(displayName, column.displayName) && Objects.equals(description, column.description) && Objects.equals(type, column.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, displayName, description, type);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String displayName;

        private String description;

        private String type;

        /**
         * Each call makes a new Column from the builder's current fields, so one builder can
         * produce several equal but distinct instances; fields never set stay null.
         */
        public Column build() {
            Column value = new Column();
            value.name = this.name;
            value.displayName = this.displayName;
            value.description = this.description;
            value.type = this.type;
            return value;
        }

        public Builder name(String name) {
            this.name = name;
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

        public Builder type(String type) {
            this.type = type;
            return this;
        }
    }
}
