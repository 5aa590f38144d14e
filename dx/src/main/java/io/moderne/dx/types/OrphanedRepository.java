/*
 * Holds a repository's origin, path and branch, whose accessors override Repository, plus an
 * ingestion time, a weight and a changeset. It is a mutable value whose equals and hashCode cover
 * all six fields. Its nested Builder copies the same six fields into a new instance on each build
 * call.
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
public class OrphanedRepository implements Repository {
    private String origin;
    private String path;
    private String branch;
    /**
     * Compared through OffsetDateTime.equals, which checks both the local date-time and the
     * offset: 12:00Z and 13:00+01:00 are the same instant but still make two repositories unequal.
     */
    private OffsetDateTime ingested;
    /**
     * Boxed, so null means unset and differs from 0L under equals. The Builder leaves it null
     * unless weight is called.
     */
    private Long weight;
    private String changeset;

    public OrphanedRepository() {
    }

    public OrphanedRepository(String origin, String path, String branch, OffsetDateTime ingested, Long weight, String changeset) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.ingested = ingested;
        this.weight = weight;
        this.changeset = changeset;
    }

    /**
     * The six accessors for origin, path and branch are marked as overrides of Repository; the
     * remaining accessors are declared only in this class.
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
        // Each field prints inside single quotes, so an unset weight appears as weight='null', and
        // ingested appears in the ISO-8601 form of its toString.
        return """
                OrphanedRepository{origin='%s',path='%s',branch='%s',ingested='%s',weight='%s',changeset='%s'}\
                """
                .formatted(origin, path, branch, ingested, weight, changeset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass() means another Repository implementation with identical field values
        // never equals this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrphanedRepository orphanedRepository = (OrphanedRepository) o;
        return
                Objects.equals(origin, orphanedRepository.origin) && Objects.equals(path, orphanedRepository.path) && Objects.equals(branch, orphanedRepository.branch) && Objects.equals(ingested, orphanedRepository.ingested) && Objects.equals(weight, orphanedRepository.weight) && Objects.equals(changeset, orphanedRepository.changeset);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so repositories equal under equals
        // share a hash code and behave consistently as map keys or set members.
        return Objects.hash(origin, path, branch, ingested, weight, changeset);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String origin;

        private String path;

        private String branch;

        private OffsetDateTime ingested;

        private Long weight;

        private String changeset;

        /**
         * Each build returns a new repository, and any field never set, including ingested and
         * weight, stays null.
         */
        public OrphanedRepository build() {
            OrphanedRepository value = new OrphanedRepository();
            value.origin = this.origin;
            value.path = this.path;
            value.branch = this.branch;
            value.ingested = this.ingested;
            value.weight = this.weight;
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
