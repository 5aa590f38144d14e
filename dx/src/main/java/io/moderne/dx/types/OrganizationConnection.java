/*
 * Holds one page of organization edges, its page info and a count, as a mutable value built
 * through constructors, setters or the nested Builder. Equality and hashing cover all three
 * fields, and the edge list is compared element by element in order.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class OrganizationConnection {
    private List<OrganizationEdge> edges;
    private PageInfo pageInfo;
    /**
     * This is a primitive int, so it is 0 when never set, both here and in the Builder, and unlike
     * the other two fields it can never be null.
     */
    private int count;

    public OrganizationConnection() {
    }

    public OrganizationConnection(List<OrganizationEdge> edges, PageInfo pageInfo, int count) {
        this.edges = edges;
        this.pageInfo = pageInfo;
        this.count = count;
    }

    public List<OrganizationEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<OrganizationEdge> edges) {
        this.edges = edges;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return """
                OrganizationConnection{edges='%s',pageInfo='%s',count='%s'}\
                """
                .formatted(edges, pageInfo, count);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrganizationConnection organizationConnection = (OrganizationConnection) o;
        // count is compared with == as a primitive, while the list and the page info go through
        // Objects.equals, under which two nulls are equal.
        return
                Objects.equals(edges, organizationConnection.edges) && Objects.equals(pageInfo, organizationConnection.pageInfo) && count == organizationConnection.count;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes count into an Integer before hashing, which stays consistent with the
        // == comparison in equals.
        return Objects.hash(edges, pageInfo, count);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<OrganizationEdge> edges;

        private PageInfo pageInfo;

        private int count;

        public OrganizationConnection build() {
            OrganizationConnection value = new OrganizationConnection();
            value.edges = this.edges;
            value.pageInfo = this.pageInfo;
            value.count = this.count;
            return value;
        }

        /**
         * Keeps the caller's list rather than a copy.
         */
        public Builder edges(List<OrganizationEdge> edges) {
            this.edges = edges;
            return this;
        }

        public Builder pageInfo(PageInfo pageInfo) {
            this.pageInfo = pageInfo;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }
    }
}
