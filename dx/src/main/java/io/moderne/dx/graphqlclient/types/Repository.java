/*
 * Identifies one repository by origin, path and branch, as mutable plain data with getters,
 * setters, a Builder, and equals, hashCode and toString over those three fields. RepositoryEdge
 * wraps one of these as its node. It has the same fields as RepositoryInput, but because equals
 * demands the same class, a Repository never equals a RepositoryInput holding the same values.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.Objects;

public class Repository {
    private String origin;

    private String path;

    private String branch;

    public Repository() {
    }

    public Repository(String origin, String path, String branch) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
    }

    public String getOrigin() {
        return this.origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBranch() {
        return this.branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Repository{");
        builder.append("origin='").append(origin).append("',");
        builder.append("path='").append(path).append("',");
        builder.append("branch='").append(branch).append("'");
        return builder.append("}").toString();
    }

    /**
     * All three fields must match, so the same origin and path on two branches count as two
     * different repositories.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Repository repository = (Repository) o;
        return Objects.equals(this.origin, repository.origin) && Objects.equals(this.path, repository.path) && Objects.equals(this.branch, repository.branch);
    }

    /**
     * Built from the same three fields as equals, so a Repository works as a HashMap key or
     * HashSet element as long as it is not changed while stored.
     */
    @Override
    public int hashCode() {
        return Objects.hash(origin,path,branch);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private String origin;

        private String path;

        private String branch;

        /**
         * Returns a new instance on each call; unset fields stay null, and such a record still
         * equals another that has the same nulls.
         */
        public Repository build() {
            Repository repository = new Repository();
            repository.origin = origin;
            repository.path = path;
            repository.branch = branch;
            return repository;
        }

        public Builder origin(String origin) {
            this.origin = origin;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder branch(String branch) {
            this.branch = branch;
            return this;
        }
    }
}
