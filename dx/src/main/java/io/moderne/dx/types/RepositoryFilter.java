/*
 * Carries the options of a repository query: two inclusion flags, an optional list of
 * RepositoryInput, a sort order and sort key, and a field plus query text to filter on. The
 * defaults are showOrphaned and showMissing false, ascending order, sort by PATH, and filterBy and
 * query null. These defaults are set twice, once in the field initializers and once in the
 * Builder, so the no-arg constructor and newBuilder() start from the same state. The all-fields
 * constructor replaces every default, including with null.
 */
package io.moderne.dx.types;

import io.moderne.RepositoryInput;

import java.util.List;
import java.util.Objects;

public class RepositoryFilter {

    /**
     * A boxed Boolean, so a setter or constructor call can store null. Readers must handle null as
     * well as true and false.
     */
    private Boolean showOrphaned = false;
    private Boolean showMissing = false;
    private List<RepositoryInput> repositories;
    /**
     * Together with the next line, these defaults give an ascending sort by PATH when the caller
     * sets neither value.
     */
    private SortOrder sortOrder = SortOrder.ASC;
    private RepositoryFields sortBy = RepositoryFields.PATH;
    /**
     * filterBy and query have no default and stay null until set. Because filterBy is separate
     * from sortBy, a filter can sort on one field while matching query against another.
     */
    private RepositoryFields filterBy;
    private String query;

    public RepositoryFilter() {}

    /**
     * Nothing falls back to a default here. Passing null for sortOrder, for example, leaves
     * sortOrder null rather than ASC.
     */
    public RepositoryFilter(Boolean showOrphaned, Boolean showMissing,
            List<RepositoryInput> repositories, SortOrder sortOrder, RepositoryFields sortBy,
            RepositoryFields filterBy, String query) {
        this.showOrphaned = showOrphaned;
        this.showMissing = showMissing;
        // The caller's list is stored by reference, so later edits to it change this filter's
        // equals and hashCode results.
        this.repositories = repositories;
        this.sortOrder = sortOrder;
        this.sortBy = sortBy;
        this.filterBy = filterBy;
        this.query = query;
    }

    public Boolean getShowOrphaned() {
        return showOrphaned;
    }

    public void setShowOrphaned(Boolean showOrphaned) {
        this.showOrphaned = showOrphaned;
    }

    public Boolean getShowMissing() {
        return showMissing;
    }

    public void setShowMissing(Boolean showMissing) {
        this.showMissing = showMissing;
    }

    public List<RepositoryInput> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<RepositoryInput> repositories) {
        this.repositories = repositories;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public RepositoryFields getSortBy() {
        return sortBy;
    }

    public void setSortBy(RepositoryFields sortBy) {
        this.sortBy = sortBy;
    }

    public RepositoryFields getFilterBy() {
        return filterBy;
    }

    public void setFilterBy(RepositoryFields filterBy) {
        this.filterBy = filterBy;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public String toString() {
        return "RepositoryFilter{" +
                "showOrphaned='" + showOrphaned + '\'' +
                ",showMissing='" + showMissing + '\'' +
                ",repositories='" + repositories + '\'' +
                ",sortOrder='" + sortOrder + '\'' +
                ",sortBy='" + sortBy + '\'' +
                ",filterBy='" + filterBy + '\'' +
                ",query='" + query + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryFilter filter = (RepositoryFilter) o;
        // The Booleans are compared with Objects.equals, so a filter with showMissing null does
        // not equal one with showMissing false.
        return Objects.equals(showOrphaned, filter.showOrphaned) && Objects.equals(showMissing, filter.showMissing) && Objects.equals(repositories, filter.repositories) && Objects.equals(sortOrder, filter.sortOrder) && Objects.equals(sortBy, filter.sortBy) && Objects.equals(filterBy, filter.filterBy) && Objects.equals(query, filter.query);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals checks, keeping equal filters' hashes equal.
        return Objects.hash(showOrphaned, showMissing, repositories, sortOrder, sortBy, filterBy, query);
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * The Builder repeats the outer class's defaults. If a default changes in one place but not
     * the other, builder-made and setter-made filters start out differently.
     */
    public static class Builder {

        private Boolean showOrphaned = false;
        private Boolean showMissing = false;
        private List<RepositoryInput> repositories;
        private SortOrder sortOrder = SortOrder.ASC;
        private RepositoryFields sortBy = RepositoryFields.PATH;
        private RepositoryFields filterBy;
        private String query;

        /**
         * Each unset builder field passes its default through, so newBuilder().build() equals new
         * RepositoryFilter().
         */
        public RepositoryFilter build() {
            RepositoryFilter filter = new RepositoryFilter();
            filter.showOrphaned = showOrphaned;
            filter.showMissing = showMissing;
            filter.repositories = repositories;
            filter.sortOrder = sortOrder;
            filter.sortBy = sortBy;
            filter.filterBy = filterBy;
            filter.query = query;
            return filter;
        }

        public Builder showOrphaned(Boolean showOrphaned) {
            this.showOrphaned = showOrphaned;
            return this;
        }

        public Builder showMissing(Boolean showMissing) {
            this.showMissing = showMissing;
            return this;
        }

        public Builder repositories(List<RepositoryInput> repositories) {
            this.repositories = repositories;
            return this;
        }

        public Builder sortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder sortBy(RepositoryFields sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder filterBy(RepositoryFields filterBy) {
            this.filterBy = filterBy;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }
    }

}
