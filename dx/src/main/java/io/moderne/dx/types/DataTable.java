/*
 * Describes a named table by name, display name and description, plus an ordered list of Column
 * entries. It is a mutable bean with setters, an all-args constructor and a fluent Builder. equals
 * and hashCode reach into each Column through List equality, so two tables match only when every
 * column matches field by field in the same order.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class DataTable {
    private String name;
    private String displayName;
    private String description;
    /**
     * Kept as the caller's list reference; getColumns hands back that same list, so changes made
     * through it alter this table and its hash code.
     */
    private List<Column> columns;

    public DataTable() {
    }

    /**
     * The three String parameters come first, in the order name, displayName, description, and are
     * not checked, so a swap still compiles.
     */
    public DataTable(String name, String displayName, String description, List<Column> columns) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.columns = columns;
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

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    @Override
    public String toString() {
        return """
                DataTable{name='%s',displayName='%s',description='%s',columns='%s'}\
                """
                .formatted(name, displayName, description, columns);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataTable dataTable = (DataTable) o;
        return
                Objects.equals(name, dataTable.name) && Objects.equals(displayName, dataTable.displayName) && Objects.equals(description, dataTable.description) && Objects.equals(columns, dataTable.columns);
    }

    @Override
    public int hashCode() {
        // The columns list is hashed too, so mutating that list after the table is used as a
        // HashSet element or HashMap key leaves it in the wrong bucket.
        return Objects.hash(name, displayName, description, columns);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String displayName;

        private String description;

        private List<Column> columns;

        public DataTable build() {
            DataTable value = new DataTable();
            value.name = this.name;
            value.displayName = this.displayName;
            value.description = this.description;
            // The builder's list is shared rather than copied.
            value.columns = this.columns;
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

        public Builder columns(List<Column> columns) {
            this.columns = columns;
            return this;
        }
    }
}
