/*
 * Wraps one Repository as the node of an edge in a RepositoryConnection's list. It has the
 * getters, setters, Builder and field-based equals, hashCode and toString that the other types
 * here share.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.Objects;

public class RepositoryEdge {
    private Repository node;

    public RepositoryEdge() {
    }

    public RepositoryEdge(Repository node) {
        this.node = node;
    }

    public Repository getNode() {
        return this.node;
    }

    public void setNode(Repository node) {
        this.node = node;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RepositoryEdge{");
        builder.append("node='").append(node).append("'");
        return builder.append("}").toString();
    }

    /**
     * Since node is the only field, two edges are equal exactly when their nodes are equal or both
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryEdge repositoryEdge = (RepositoryEdge) o;
        return Objects.equals(this.node, repositoryEdge.node);
    }

    @Override
    public int hashCode() {
        return Objects.hash(node);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private Repository node;

        /**
         * Each build call returns a new edge that points at the builder's current node object, not
         * a copy of it.
         */
        public RepositoryEdge build() {
            RepositoryEdge repositoryEdge = new RepositoryEdge();
            repositoryEdge.node = node;
            return repositoryEdge;
        }

        public Builder node(Repository node) {
            this.node = node;
            return this;
        }
    }
}
