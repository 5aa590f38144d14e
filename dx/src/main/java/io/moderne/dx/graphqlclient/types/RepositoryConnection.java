/*
 * Holds one page of repositories: the list of edges, each wrapping a Repository, and the PageInfo
 * that tells whether more pages follow and which cursors bound this one. Organization keeps one of
 * these as its repositories. Equality and hashing cover both fields, so they reach down into every
 * edge and repository in the list.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.List;
import java.util.Objects;

public class RepositoryConnection {
    private PageInfo pageInfo;

    /**
     * Kept by reference: the setter, constructor and builder all store the caller's list, so later
     * changes to it show through getEdges and alter equals and hashCode.
     */
    private List<RepositoryEdge> edges;

    public RepositoryConnection() {
    }

    public RepositoryConnection(PageInfo pageInfo, List<RepositoryEdge> edges) {
        this.pageInfo = pageInfo;
        this.edges = edges;
    }

    public PageInfo getPageInfo() {
        return this.pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public List<RepositoryEdge> getEdges() {
        return this.edges;
    }

    public void setEdges(List<RepositoryEdge> edges) {
        this.edges = edges;
    }

    /**
     * Nests the PageInfo text and the list's text, which in turn holds each edge's own
     * RepositoryEdge{...} text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RepositoryConnection{");
        builder.append("pageInfo='").append(pageInfo).append("',");
        builder.append("edges='").append(edges).append("'");
        return builder.append("}").toString();
    }

    /**
     * List equality is order-sensitive, so two connections with the same edges in a different
     * order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryConnection repositoryConnection = (RepositoryConnection) o;
        return Objects.equals(this.pageInfo, repositoryConnection.pageInfo) && Objects.equals(this.edges, repositoryConnection.edges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pageInfo,edges);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private PageInfo pageInfo;

        private List<RepositoryEdge> edges;

        public RepositoryConnection build() {
            RepositoryConnection repositoryConnection = new RepositoryConnection();
            repositoryConnection.pageInfo = pageInfo;
            repositoryConnection.edges = edges;
            return repositoryConnection;
        }

        public Builder pageInfo(PageInfo pageInfo) {
            this.pageInfo = pageInfo;
            return this;
        }

        public Builder edges(List<RepositoryEdge> edges) {
            this.edges = edges;
            return this;
        }
    }
}
