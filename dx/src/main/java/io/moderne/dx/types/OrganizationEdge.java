/*
 * Pairs an Organization with a cursor string as a mutable value, built through constructors,
 * setters or the nested Builder. Equality and hashing use both fields, so the same organization
 * under two different cursors gives two unequal edges.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class OrganizationEdge {
    private Organization node;
    private String cursor;

    public OrganizationEdge() {
    }

    public OrganizationEdge(Organization node, String cursor) {
        this.node = node;
        this.cursor = cursor;
    }

    public Organization getNode() {
        return node;
    }

    public void setNode(Organization node) {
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
        // node prints through Organization's toString, which includes its whole parent chain, so
        // one edge's text can be long.
        return """
                OrganizationEdge{node='%s',cursor='%s'}\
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
        OrganizationEdge organizationEdge = (OrganizationEdge) o;
        // Comparing node runs Organization.equals, which also compares each ancestor in turn.
        return
                Objects.equals(node, organizationEdge.node) && Objects.equals(cursor, organizationEdge.cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, cursor);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Organization node;

        private String cursor;

        /**
         * Fields that were never set stay null. Each call returns a new edge that shares the
         * builder's Organization reference.
         */
        public OrganizationEdge build() {
            OrganizationEdge value = new OrganizationEdge();
            value.node = this.node;
            value.cursor = this.cursor;
            return value;
        }

        public Builder node(Organization node) {
            this.node = node;
            return this;
        }

        public Builder cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }
    }
}
