/*
 * Holds one page of repository builds in connection form: the edges on this page, a PageInfo for
 * paging, and a count. The constructor, setters and Builder set the three values independently,
 * with no check that they agree. equals and hashCode compare all three.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class RepositoryBuildConnection {
    private List<RepositoryBuildEdge> edges;
    private PageInfo pageInfo;
    /**
     * A plain int that defaults to 0 and is never derived from edges. A connection built with five
     * edges and no count call therefore reports a count of 0.
     */
    private int count;

    public RepositoryBuildConnection() {
    }

    /**
     * Keeps the edges list by reference rather than copying it.
     */
    public RepositoryBuildConnection(List<RepositoryBuildEdge> edges, PageInfo pageInfo, int count) {
        this.edges = edges;
        this.pageInfo = pageInfo;
        this.count = count;
    }

    public List<RepositoryBuildEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<RepositoryBuildEdge> edges) {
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
                RepositoryBuildConnection{edges='%s',pageInfo='%s',count='%s'}\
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
        RepositoryBuildConnection repositoryBuildConnection = (RepositoryBuildConnection) o;
        // Edge lists must match element by element in order, pageInfo through its own equals, and
        // the int count by ==.
        return
                Objects.equals(edges, repositoryBuildConnection.edges) && Objects.equals(pageInfo, repositoryBuildConnection.pageInfo) && count == repositoryBuildConnection.count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(edges, pageInfo, count);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<RepositoryBuildEdge> edges;

        private PageInfo pageInfo;

        private int count;

        public RepositoryBuildConnection build() {
            RepositoryBuildConnection value = new RepositoryBuildConnection();
            value.edges = this.edges;
            value.pageInfo = this.pageInfo;
            value.count = this.count;
            return value;
        }

        public Builder edges(List<RepositoryBuildEdge> edges) {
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
