/*
 * Records one repository. Its origin, path and branch are the properties the Repository interface
 * declares; it adds an organization, a project namespace, a name, an ingestion time, a nullable
 * weight and a changeset. Values arrive by setters, the nine-argument constructor or the fluent
 * Builder, and all nine fields take part in equals, hashCode and toString. Apart from
 * projectNamespace its fields match GitHubRepository's, but equals checks the exact class, so
 * instances of the two never compare equal.
 */
package io.moderne.dx.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * With Id.NONE, Jackson writes and reads this class with no type id property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@SuppressWarnings("unused")
public class GitLabRepository implements Repository {
    private String origin;
    private String path;
    private String branch;
    private String organization;
    /**
     * Held beside organization with no link enforced between them; equal organization and name
     * with a different projectNamespace make a different value.
     */
    private String projectNamespace;
    private String name;
    /**
     * OffsetDateTime equality compares local date-time and offset, so one instant recorded with
     * two offsets yields unequal repositories.
     */
    private OffsetDateTime ingested;
    /**
     * Boxed, so it can be null; null and 0L differ under equals.
     */
    private Long weight;
    private String changeset;

    public GitLabRepository() {
    }

    /**
     * Nine positional parameters with projectNamespace between organization and name; since seven
     * are String, a misplaced argument still compiles, while the Builder sets each field by name.
     */
    public GitLabRepository(String origin, String path, String branch, String organization, String projectNamespace, String name, OffsetDateTime ingested, Long weight, String changeset) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.organization = organization;
        this.projectNamespace = projectNamespace;
        this.name = name;
        this.ingested = ingested;
        this.weight = weight;
        this.changeset = changeset;
    }

    /**
     * These six overrides form the Repository view of the object; the remaining accessors exist
     * only on this class.
     */
    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getProjectNamespace() {
        return projectNamespace;
    }

    public void setProjectNamespace(String projectNamespace) {
        this.projectNamespace = projectNamespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OffsetDateTime getIngested() {
        return ingested;
    }

    public void setIngested(OffsetDateTime ingested) {
        this.ingested = ingested;
    }

    public Long getWeight() {
        return weight;
    }

    public void setWeight(Long weight) {
        this.weight = weight;
    }

    public String getChangeset() {
        return changeset;
    }

    public void setChangeset(String changeset) {
        this.changeset = changeset;
    }

    @Override
    public String toString() {
        return """
                GitLabRepository{origin='%s',path='%s',branch='%s',organization='%s',projectNamespace='%s',name='%s',ingested='%s',weight='%s',changeset='%s'}\
                """
                .formatted(origin, path, branch, organization, projectNamespace, name, ingested, weight, changeset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GitLabRepository gitLabRepository = (GitLabRepository) o;
        // All nine fields must match; Objects.equals treats two nulls as equal, so two empty
        // instances are equal.
        return
                Objects.equals(origin, gitLabRepository.origin) && Objects.equals(path, gitLabRepository.path) && Objects.equals(branch, gitLabRepository.branch) && Objects.equals(organization, gitLabRepository.organization) && Objects.equals(projectNamespace, gitLabRepository.projectNamespace) && Objects.equals(name, gitLabRepository.name) && Objects.equals(ingested, gitLabRepository.ingested) && Objects.equals(weight, gitLabRepository.weight) && Objects.equals(changeset, gitLabRepository.changeset);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same nine fields keeps hashCode consistent with equals; changing
        // any field after the object is used as a map key or set member moves its hash.
        return Objects.hash(origin, path, branch, organization, projectNamespace, name, ingested, weight, changeset);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String origin;

        private String path;

        private String branch;

        private String organization;

        private String projectNamespace;

        private String name;

        private OffsetDateTime ingested;

        private Long weight;

        private String changeset;

        /**
         * Each call creates a fresh instance from the builder's current state; fields not set stay
         * null, weight included.
         */
        public GitLabRepository build() {
            GitLabRepository value = new GitLabRepository();
            value.origin = this.origin;
            value.path = this.path;
            value.branch = this.branch;
            value.organization = this.organization;
            value.projectNamespace = this.projectNamespace;
            value.name = this.name;
            value.ingested = this.ingested;
            value.weight = this.weight;
            // Every field is copied here, projectNamespace included; a new field needs a line here
            // as well as in equals, hashCode and toString, or the built value drops it.
            value.changeset = this.changeset;
            return value;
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

        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder projectNamespace(String projectNamespace) {
            this.projectNamespace = projectNamespace;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder ingested(OffsetDateTime ingested) {
            this.ingested = ingested;
            return this;
        }

        public Builder weight(Long weight) {
            this.weight = weight;
            return this;
        }

        public Builder changeset(String changeset) {
            this.changeset = changeset;
            return this;
        }
    }
}
