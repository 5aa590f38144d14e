/*
 * Carries the paging state of one page of a connection: whether another page follows, and the
 * cursors at the start and end of this page. It follows the same pattern as the other types here:
 * mutable fields, getters and setters, a Builder, and equals, hashCode and toString over all three
 * fields. RepositoryConnection holds one of these next to its list of edges.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.Objects;

public class PageInfo {
    /**
     * A boxed Boolean, so it can be null as well as true or false; unboxing it into a primitive
     * boolean when it was never set throws a NullPointerException.
     */
    private Boolean hasNextPage;

    private String startCursor;

    private String endCursor;

    public PageInfo() {
    }

    public PageInfo(Boolean hasNextPage, String startCursor, String endCursor) {
        this.hasNextPage = hasNextPage;
        this.startCursor = startCursor;
        this.endCursor = endCursor;
    }

    public Boolean getHasNextPage() {
        return this.hasNextPage;
    }

    public void setHasNextPage(Boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public String getStartCursor() {
        return this.startCursor;
    }

    public void setStartCursor(String startCursor) {
        this.startCursor = startCursor;
    }

    public String getEndCursor() {
        return this.endCursor;
    }

    public void setEndCursor(String endCursor) {
        this.endCursor = endCursor;
    }

    /**
     * Prints hasNextPage quoted like the strings. For example, a page built with only hasNextPage
     * true and endCursor c2 prints PageInfo{hasNextPage='true',startCursor='null',endCursor='c2'}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PageInfo{");
        builder.append("hasNextPage='").append(hasNextPage).append("',");
        builder.append("startCursor='").append(startCursor).append("',");
        builder.append("endCursor='").append(endCursor).append("'");
        return builder.append("}").toString();
    }

    /**
     * Boolean values are compared by value through Objects.equals, so two separately built pages
     * holding true compare equal, while null and false stay different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageInfo pageInfo = (PageInfo) o;
        return Objects.equals(this.hasNextPage, pageInfo.hasNextPage) && Objects.equals(this.startCursor, pageInfo.startCursor) && Objects.equals(this.endCursor, pageInfo.endCursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hasNextPage,startCursor,endCursor);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private Boolean hasNextPage;

        private String startCursor;

        private String endCursor;

        /**
         * Returns a new PageInfo on each call; no check ties the cursors to hasNextPage, so any
         * combination of set and unset fields is accepted.
         */
        public PageInfo build() {
            PageInfo pageInfo = new PageInfo();
            pageInfo.hasNextPage = hasNextPage;
            pageInfo.startCursor = startCursor;
            pageInfo.endCursor = endCursor;
            return pageInfo;
        }

        public Builder hasNextPage(Boolean hasNextPage) {
            this.hasNextPage = hasNextPage;
            return this;
        }

        public Builder startCursor(String startCursor) {
            this.startCursor = startCursor;
            return this;
        }

        public Builder endCursor(String endCursor) {
            this.endCursor = endCursor;
            return this;
        }
    }
}
