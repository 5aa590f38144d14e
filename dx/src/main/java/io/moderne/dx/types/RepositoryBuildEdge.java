/*
 * Pairs one RepositoryBuild with a cursor string, and can be created by constructor, by setters or
 * through its Builder. equals and hashCode combine both fields, so an edge's identity depends on
 * the full contents of its build.
 */
package io.moderne.dx.types;

import java.util.Objects;

public class RepositoryBuildEdge {

    private RepositoryBuild node;
    private String cursor;

    public RepositoryBuildEdge() {}

    /**
     * Stores the given build object itself, so later changes made through setters on that build
     * show up in this edge.
     */
    public RepositoryBuildEdge(RepositoryBuild node, String cursor) {
        this.node = node;
        this.cursor = cursor;
    }

    public RepositoryBuild getNode() {
        return node;
    }

    public void setNode(RepositoryBuild node) {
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
        // The node part nests the whole RepositoryBuild.toString output inside quotes.
        return "RepositoryBuildEdge{" +
                "node='" + node + '\'' +
                ",cursor='" + cursor + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryBuildEdge edge = (RepositoryBuildEdge) o;
        // Delegates to RepositoryBuild.equals, so two edges holding different build objects with
        // the same ten field values and the same cursor are equal.
        return Objects.equals(node, edge.node) && Objects.equals(cursor, edge.cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, cursor);
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public static class Builder {

        private RepositoryBuild node;
        private String cursor;

        /**
         * Each call makes a new edge; edges built from the same builder share one build instance.
         */
        public RepositoryBuildEdge build() {
            RepositoryBuildEdge edge = new RepositoryBuildEdge();
            edge.node = node;
            edge.cursor = cursor;
            return edge;
        }

        public Builder node(RepositoryBuild node) {
            this.node = node;
            return this;
        }

        public Builder cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }
    }

}
