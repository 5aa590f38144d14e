package io.moderne.dx.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * With Id.NONE, Jackson writes and reads this class with no type id property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@SuppressWarnings("unused")
public class AzureDevOpsRepository implements Repository {
    private String origin;
    private String path;
    private String branch;
    private String project;
    private String name;
    private OffsetDateTime ingested;
    /**
     * This is boxed, so unlike a primitive it stays null when no weight is given.
     */
    private Long weight;
    private String changeset;

    public AzureDevOpsRepository() {
    }

    public AzureDevOpsRepository(String origin, String path, String branch, String project, String name, OffsetDateTime ingested, Long weight, String changeset) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.project = project;
        this.name = name;
        this.ingested = ingested;
        this.weight = weight;
        this.changeset = changeset;
    }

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

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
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
        // The output is one line, because the closing backslash drops the newline. Null fields
        // print as 'null'.
        return """
                AzureDevOpsRepository{origin='%s',path='%s',branch='%s',project='%s',name='%s',ingested='%s',weight='%s',changeset='%s'}\
                """
                .formatted(origin, path, branch, project, name, ingested, weight, changeset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AzureDevOpsRepository azureDevOpsRepository = (AzureDevOpsRepository) o;
        // All eight fields count. ingested uses OffsetDateTime.equals, which also compares the
        // offset: 10:00Z and 12:00+02:00 are the same instant but make two repositories unequal.
        return
                Objects.equals(origin, azureDevOpsRepository.origin) && Objects.equals(path, azureDevOpsRepository.path) && Objects.equals(branch, azureDevOpsRepository.branch) && Objects.equals(project, azureDevOpsRepository.project) && Objects.equals(name, azureDevOpsRepository.name) && Objects.equals(ingested, azureDevOpsRepository.ingested) && Objects.equals(weight, azureDevOpsRepository.weight) && Objects.equals(changeset, azureDevOpsRepository.changeset);
    }

    @Override
    public int hashCode() {
        // The hash covers every mutable field, so calling a setter on an instance held as a
        // HashSet entry or map key makes it unfindable.
        return Objects.hash(origin, path, branch, project, name, ingested, weight, changeset);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String origin;

        private String path;

        private String branch;

        private String project;

        private String name;

        private OffsetDateTime ingested;

        private Long weight;

        private String changeset;

        /**
         * Builder fields start null, and unset ones stay null in the result. Each call yields a
         * new instance.
         */
        public AzureDevOpsRepository build() {
            AzureDevOpsRepository value = new AzureDevOpsRepository();
            value.origin = this.origin;
            value.path = this.path;
            value.branch = this.branch;
            value.project = this.project;
            value.name = this.name;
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

        public Builder project(String project) {
            this.project = project;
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
