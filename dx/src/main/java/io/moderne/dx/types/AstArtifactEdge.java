/*
 * Pairs an AstArtifact node with a cursor string in a mutable bean, filled by a constructor, the
 * setters or the nested Builder. equals and hashCode both use the two fields, and toString quotes
 * them.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class AstArtifactEdge {
    private AstArtifact node;
    private String cursor;

    public AstArtifactEdge() {
    }

    public AstArtifactEdge(AstArtifact node, String cursor) {
        this.node = node;
        this.cursor = cursor;
    }

    public AstArtifact getNode() {
        return node;
    }

    public void setNode(AstArtifact node) {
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
        return """
                AstArtifactEdge{node='%s',cursor='%s'}\
                """
                .formatted(node, cursor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AstArtifactEdge astArtifactEdge = (AstArtifactEdge) o;
        // Two edges are equal only when node and cursor both match, each compared null-safely, so
        // two null cursors count as equal.
        return
                Objects.equals(node, astArtifactEdge.node) && Objects.equals(cursor, astArtifactEdge.cursor);
    }

    @Override
    public int hashCode() {
        // Hashes the same pair equals compares, so equal edges always share a hash code.
        return Objects.hash(node, cursor);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private AstArtifact node;

        private String cursor;

        /**
         * Builder fields that were never set stay null in the result, and build() assigns the
         * private fields directly rather than through the setters.
         */
        public AstArtifactEdge build() {
            AstArtifactEdge value = new AstArtifactEdge();
            value.node = this.node;
            value.cursor = this.cursor;
            return value;
        }

        public Builder node(AstArtifact node) {
            this.node = node;
            return this;
        }

        public Builder cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }
    }
}
