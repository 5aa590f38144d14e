/*
 * Holds one page of AstArtifactEdge values with its PageInfo and an int count, as a mutable bean.
 * It can be filled by setters, by the all-args constructor or by the nested Builder. All three
 * paths end in the same three fields. equals, hashCode and toString read all three, so two
 * instances built in different ways compare equal when their fields match.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class AstArtifactConnection {
    private List<AstArtifactEdge> edges;
    private PageInfo pageInfo;
    /**
     * Kept apart from edges: nothing here derives it from edges.size() or checks that the two
     * agree, and it stays 0 when never set.
     */
    private int count;

    public AstArtifactConnection() {
    }

    public AstArtifactConnection(List<AstArtifactEdge> edges, PageInfo pageInfo, int count) {
        this.edges = edges;
        this.pageInfo = pageInfo;
        this.count = count;
    }

    public List<AstArtifactEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<AstArtifactEdge> edges) {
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
                AstArtifactConnection{edges='%s',pageInfo='%s',count='%s'}\
                """
                .formatted(edges, pageInfo, count);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() is used rather than instanceof, so a subclass instance never equals an
        // AstArtifactConnection even when the fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AstArtifactConnection astArtifactConnection = (AstArtifactConnection) o;
        return
                Objects.equals(edges, astArtifactConnection.edges) && Objects.equals(pageInfo, astArtifactConnection.pageInfo) && count == astArtifactConnection.count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(edges, pageInfo, count);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<AstArtifactEdge> edges;

        private PageInfo pageInfo;

        private int count;

        public AstArtifactConnection build() {
            AstArtifactConnection value = new AstArtifactConnection();
            // The edges list is stored by reference, so the built object and the builder share one
            // list, and later changes to it show in both.
            value.edges = this.edges;
            value.pageInfo = this.pageInfo;
            value.count = this.count;
            return value;
        }

        public Builder edges(List<AstArtifactEdge> edges) {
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
