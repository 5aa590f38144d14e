/*
 * Carries the coordinates and snapshot details of one recipe artifact in six mutable fields, any
 * of which may be null. Objects are made with the empty constructor plus setters, with the
 * all-field constructor, or with newBuilder followed by build. No path validates or defaults a
 * value, so whatever is unset stays null. equals, hashCode and toString all cover the same six
 * fields.
 */
package io.moderne.dx.types;

import java.time.OffsetDateTime;
import java.util.Objects;

@SuppressWarnings("unused")
public class RecipeArtifact {
    private String groupId;
    private String artifactId;
    private String version;
    private String datedSnapshotVersion;
    private String repositoryUrl;
    private OffsetDateTime snapshotTime;

    public RecipeArtifact() {
    }

    /**
     * Assigns the arguments in declaration order. Five of the six are Strings, so two swapped
     * arguments still compile, whereas the Builder names every value.
     */
    public RecipeArtifact(String groupId, String artifactId, String version, String datedSnapshotVersion, String repositoryUrl, OffsetDateTime snapshotTime) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.datedSnapshotVersion = datedSnapshotVersion;
        this.repositoryUrl = repositoryUrl;
        this.snapshotTime = snapshotTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDatedSnapshotVersion() {
        return datedSnapshotVersion;
    }

    public void setDatedSnapshotVersion(String datedSnapshotVersion) {
        this.datedSnapshotVersion = datedSnapshotVersion;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public OffsetDateTime getSnapshotTime() {
        return snapshotTime;
    }

    public void setSnapshotTime(OffsetDateTime snapshotTime) {
        this.snapshotTime = snapshotTime;
    }

    @Override
    public String toString() {
        // The trailing backslash drops the text block's final newline, so the result is one line.
        // Unset fields print as null, as in groupId='null' for an empty instance.
        return """
                RecipeArtifact{groupId='%s',artifactId='%s',version='%s',datedSnapshotVersion='%s',repositoryUrl='%s',snapshotTime='%s'}\
                """
                .formatted(groupId, artifactId, version, datedSnapshotVersion, repositoryUrl, snapshotTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain RecipeArtifact, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecipeArtifact recipeArtifact = (RecipeArtifact) o;
        // Objects.equals treats two nulls as equal, so two empty instances are equal. snapshotTime
        // uses OffsetDateTime.equals, which also compares the offset: the same instant written at
        // +00:00 and at +02:00 makes two artifacts unequal.
        return
                Objects.equals(groupId, recipeArtifact.groupId) && Objects.equals(artifactId, recipeArtifact.artifactId) && Objects.equals(version, recipeArtifact.version) && Objects.equals(datedSnapshotVersion, recipeArtifact.datedSnapshotVersion) && Objects.equals(repositoryUrl, recipeArtifact.repositoryUrl) && Objects.equals(snapshotTime, recipeArtifact.snapshotTime);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal artifacts hash alike. Changing a
        // field after the object is stored as a HashSet element or HashMap key leaves it in the
        // wrong bucket.
        return Objects.hash(groupId, artifactId, version, datedSnapshotVersion, repositoryUrl, snapshotTime);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String groupId;

        private String artifactId;

        private String version;

        private String datedSnapshotVersion;

        private String repositoryUrl;

        private OffsetDateTime snapshotTime;

        /**
         * Copies the builder's current values into a new instance on every call. One builder can
         * therefore produce several artifacts, and later setter calls leave those already built
         * unchanged.
         */
        public RecipeArtifact build() {
            RecipeArtifact value = new RecipeArtifact();
            value.groupId = this.groupId;
            value.artifactId = this.artifactId;
            value.version = this.version;
            value.datedSnapshotVersion = this.datedSnapshotVersion;
            value.repositoryUrl = this.repositoryUrl;
            value.snapshotTime = this.snapshotTime;
            return value;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder artifactId(String artifactId) {
            this.artifactId = artifactId;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder datedSnapshotVersion(String datedSnapshotVersion) {
            this.datedSnapshotVersion = datedSnapshotVersion;
            return this;
        }

        public Builder repositoryUrl(String repositoryUrl) {
            this.repositoryUrl = repositoryUrl;
            return this;
        }

        public Builder snapshotTime(OffsetDateTime snapshotTime) {
            this.snapshotTime = snapshotTime;
            return this;
        }
    }
}
