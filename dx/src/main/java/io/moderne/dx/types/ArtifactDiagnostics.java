/*
 * Holds three values as a mutable bean: a connection of AST artifacts, a repository count and a
 * connection of repository builds. Values arrive through the all-argument constructor, the setters
 * or the nested Builder, whose build() writes straight into the private fields. equals, hashCode
 * and toString all read the same three fields. A field added to the class therefore has to be
 * added to each of them and to the Builder to keep them consistent.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class ArtifactDiagnostics {
    private AstArtifactConnection listUpdates;
    /**
     * A primitive, so it holds 0 rather than null when never set, and equals compares it with ==
     * instead of Objects.equals.
     */
    private long repositoryCount;
    private RepositoryBuildConnection ingestedRepositories;

    public ArtifactDiagnostics() {
    }

    public ArtifactDiagnostics(AstArtifactConnection listUpdates, long repositoryCount, RepositoryBuildConnection ingestedRepositories) {
        this.listUpdates = listUpdates;
        this.repositoryCount = repositoryCount;
        this.ingestedRepositories = ingestedRepositories;
    }

    public AstArtifactConnection getListUpdates() {
        return listUpdates;
    }

    public void setListUpdates(AstArtifactConnection listUpdates) {
        this.listUpdates = listUpdates;
    }

    public long getRepositoryCount() {
        return repositoryCount;
    }

    public void setRepositoryCount(long repositoryCount) {
        this.repositoryCount = repositoryCount;
    }

    public RepositoryBuildConnection getIngestedRepositories() {
        return ingestedRepositories;
    }

    public void setIngestedRepositories(RepositoryBuildConnection ingestedRepositories) {
        this.ingestedRepositories = ingestedRepositories;
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, numbers included, and null prints as 'null'.
        // The trailing backslash drops the text block's final newline, so a count of 3 gives
        // repositoryCount='3' with nothing after the closing brace.
        return """
                ArtifactDiagnostics{listUpdates='%s',repositoryCount='%s',ingestedRepositories='%s'}\
                """
                .formatted(listUpdates, repositoryCount, ingestedRepositories);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass() rather than instanceof, so a subclass instance never equals an
        // ArtifactDiagnostics, even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArtifactDiagnostics artifactDiagnostics = (ArtifactDiagnostics) o;
        return
                Objects.equals(listUpdates, artifactDiagnostics.listUpdates) && repositoryCount == artifactDiagnostics.repositoryCount
                        && Objects.equals(ingestedRepositories, artifactDiagnostics.ingestedRepositories);
    }

    @Override
    public int hashCode() {
        // Boxes repositoryCount and hashes the same fields equals compares; because setters mutate
        // them, changing a field on an object already used as a hash key hides it from lookup.
        return Objects.hash(listUpdates, repositoryCount, ingestedRepositories);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private AstArtifactConnection listUpdates;

        /**
         * Left at 0 in the built object when repositoryCount(...) is never called.
         */
        private long repositoryCount;

        private RepositoryBuildConnection ingestedRepositories;

        /**
         * Copies the builder's current values into a fresh instance, so the builder can be reused
         * without altering earlier results; the connection objects themselves are passed by
         * reference, not copied.
         */
        public ArtifactDiagnostics build() {
            ArtifactDiagnostics value = new ArtifactDiagnostics();
            value.listUpdates = this.listUpdates;
            value.repositoryCount = this.repositoryCount;
            value.ingestedRepositories = this.ingestedRepositories;
            return value;
        }

        /**
         * Each setter returns this so calls chain, and the last call for a field wins.
         */
        public Builder listUpdates(AstArtifactConnection listUpdates) {
            this.listUpdates = listUpdates;
            return this;
        }

        public Builder repositoryCount(long repositoryCount) {
            this.repositoryCount = repositoryCount;
            return this;
        }

        public Builder ingestedRepositories(RepositoryBuildConnection ingestedRepositories) {
            this.ingestedRepositories = ingestedRepositories;
            return this;
        }
    }
}
