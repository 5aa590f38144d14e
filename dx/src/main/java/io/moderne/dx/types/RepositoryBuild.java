/*
 * Holds the data of one repository build: its location (origin, path, branch), build id, weight,
 * build plugin name and version, changeset, ingestion time and a list of AST artifacts. An
 * instance can be made three ways: the no-arg constructor plus setters, the all-fields
 * constructor, or newBuilder() and then build(). equals and hashCode cover all ten fields, so two
 * builds are equal only when every field matches. Every field stays mutable after creation.
 */
package io.moderne.dx.types;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

public class RepositoryBuild {

    private String origin;
    private String path;
    private String branch;
    private String buildId;
    /**
     * A primitive long, so an unset weight reads 0 rather than null, and equals compares it with
     * == instead of Objects.equals.
     */
    private long weight;
    private String buildPluginName;
    private String buildPluginVersion;
    private String changeset;
    private OffsetDateTime ingested;
    /**
     * The list reference is stored as given, not copied, so later changes to the caller's list
     * change this build's equals and hashCode results. A build kept in a HashSet or used as a map
     * key must not have its list changed afterward.
     */
    private List<AstArtifact> asts;

    /**
     * Leaves every reference field null and weight at 0.
     */
    public RepositoryBuild() {}

    /**
     * Seven of the ten parameters are Strings, so arguments passed in the wrong order still
     * compile and are stored in the wrong fields.
     */
    public RepositoryBuild(String origin, String path, String branch, String buildId, long weight,
            String buildPluginName, String buildPluginVersion, String changeset,
            OffsetDateTime ingested, List<AstArtifact> asts) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.buildId = buildId;
        this.weight = weight;
        this.buildPluginName = buildPluginName;
        this.buildPluginVersion = buildPluginVersion;
        this.changeset = changeset;
        this.ingested = ingested;
        this.asts = asts;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public long getWeight() {
        return weight;
    }

    public void setWeight(long weight) {
        this.weight = weight;
    }

    public String getBuildPluginName() {
        return buildPluginName;
    }

    public void setBuildPluginName(String buildPluginName) {
        this.buildPluginName = buildPluginName;
    }

    public String getBuildPluginVersion() {
        return buildPluginVersion;
    }

    public void setBuildPluginVersion(String buildPluginVersion) {
        this.buildPluginVersion = buildPluginVersion;
    }

    public String getChangeset() {
        return changeset;
    }

    public void setChangeset(String changeset) {
        this.changeset = changeset;
    }

    public OffsetDateTime getIngested() {
        return ingested;
    }

    public void setIngested(OffsetDateTime ingested) {
        this.ingested = ingested;
    }

    public List<AstArtifact> getAsts() {
        return asts;
    }

    public void setAsts(List<AstArtifact> asts) {
        this.asts = asts;
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, including weight and null fields, so a missing
        // changeset prints as changeset='null'. The asts list prints through its own toString.
        return "RepositoryBuild{" +
                "origin='" + origin + '\'' +
                ",path='" + path + '\'' +
                ",branch='" + branch + '\'' +
                ",buildId='" + buildId + '\'' +
                ",weight='" + weight + '\'' +
                ",buildPluginName='" + buildPluginName + '\'' +
                ",buildPluginVersion='" + buildPluginVersion + '\'' +
                ",changeset='" + changeset + '\'' +
                ",ingested='" + ingested + '\'' +
                ",asts='" + asts + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means a subclass instance never equals
        // a plain RepositoryBuild, even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryBuild build = (RepositoryBuild) o;
        // Objects.equals treats two nulls as equal, so two builds with every field unset are
        // equal. Builds differing only in weight, for example 1 versus 2, are unequal.
        return Objects.equals(origin, build.origin) && Objects.equals(path, build.path) && Objects.equals(branch, build.branch) && Objects.equals(buildId, build.buildId) && weight == build.weight && Objects.equals(buildPluginName, build.buildPluginName) && Objects.equals(buildPluginVersion, build.buildPluginVersion) && Objects.equals(changeset, build.changeset) && Objects.equals(ingested, build.ingested) && Objects.equals(asts, build.asts);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal builds always get equal hashes.
        // A field added to equals must also be added here.
        return Objects.hash(origin, path, branch, buildId, weight, buildPluginName, buildPluginVersion, changeset, ingested, asts);
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Collects values through chained setters that each return this. build() may be called more
     * than once: each call yields a new RepositoryBuild with the current values, but all of them
     * share the same asts list reference. No field is checked, so unset fields come out null, or 0
     * for weight.
     */
    public static class Builder {

        private String origin;
        private String path;
        private String branch;
        private String buildId;
        private long weight;
        private String buildPluginName;
        private String buildPluginVersion;
        private String changeset;
        private OffsetDateTime ingested;
        private List<AstArtifact> asts;

        public RepositoryBuild build() {
            // Fields are assigned directly on the new instance, which works because a nested class
            // can reach the outer class's private fields.
            RepositoryBuild build = new RepositoryBuild();
            build.origin = origin;
            build.path = path;
            build.branch = branch;
            build.buildId = buildId;
            build.weight = weight;
            build.buildPluginName = buildPluginName;
            build.buildPluginVersion = buildPluginVersion;
            build.changeset = changeset;
            build.ingested = ingested;
            build.asts = asts;
            return build;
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

        public Builder buildId(String buildId) {
            this.buildId = buildId;
            return this;
        }

        public Builder weight(long weight) {
            this.weight = weight;
            return this;
        }

        public Builder buildPluginName(String buildPluginName) {
            this.buildPluginName = buildPluginName;
            return this;
        }

        public Builder buildPluginVersion(String buildPluginVersion) {
            this.buildPluginVersion = buildPluginVersion;
            return this;
        }

        public Builder changeset(String changeset) {
            this.changeset = changeset;
            return this;
        }

        public Builder ingested(OffsetDateTime ingested) {
            this.ingested = ingested;
            return this;
        }

        public Builder asts(List<AstArtifact> asts) {
            this.asts = asts;
            return this;
        }
    }

}
