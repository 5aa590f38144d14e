/*
 * Holds one edge of a paginated recipe search result: a Recipe node paired with its cursor string.
 * It can be filled through the no-arg constructor with setters, the two-arg constructor, or the
 * nested Builder, which assigns the fields directly. Equality and hashing use both fields, so two
 * edges match only when node and cursor both match.
 */
package io.moderne.dx.types;

import java.util.Objects;

public class RecipeSearchEdge {

    private Recipe node;
    private String cursor;

    public RecipeSearchEdge() {
    }

    public RecipeSearchEdge(Recipe node, String cursor) {
        this.node = node;
        this.cursor = cursor;
    }

    public Recipe getNode() {
        return node;
    }

    public void setNode(Recipe node) {
        this.node = node;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    @Override
    public String toString() {
        return "RecipeSearchEdge{" +
                "node='" + node + '\'' +
                ",cursor='" + cursor + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof keeps a subclass instance from
        // equaling a base edge, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        RecipeSearchEdge edge = (RecipeSearchEdge) o;

        if (!Objects.equals(node, edge.node))
            return false;
        return Objects.equals(cursor, edge.cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, cursor);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Recipe node;
        private String cursor;

        /**
         * Each call creates a new edge from the builder's current values, so one builder can
         * produce several edges; unset fields stay null.
         */
        public RecipeSearchEdge build() {
            RecipeSearchEdge edge = new RecipeSearchEdge();
            edge.node = this.node;
            edge.cursor = this.cursor;
            return edge;
        }

        public Builder node(Recipe node) {
            this.node = node;
            return this;
        }

        public Builder cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }
    }
}
