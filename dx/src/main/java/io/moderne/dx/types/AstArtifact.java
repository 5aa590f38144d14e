/*
 * Describes an AST artifact by url, location and timestamp, as mutable plain data with getters,
 * setters, a Builder, and equals, hashCode and toString over all three fields. The
 * SuppressWarnings annotation only silences unused-member warnings on the class.
 */
package io.moderne.dx.types;

import java.time.OffsetDateTime;
import java.util.Objects;

@SuppressWarnings("unused")
public class AstArtifact {
    private String url;
    private String location;
    private OffsetDateTime timestamp;

    public AstArtifact() {
    }

    public AstArtifact(String url, String location, OffsetDateTime timestamp) {
        this.url = url;
        this.location = location;
        this.timestamp = timestamp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(OffsetDateTime timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // %s turns a null field into the text null, and the closing backslash keeps the text block
        // from adding a newline, so the result is always one line.
        return """
                AstArtifact{url='%s',location='%s',timestamp='%s'}\
                """
                .formatted(url, location, timestamp);
    }

    /**
     * The timestamp is compared with OffsetDateTime.equals, which requires the same offset too:
     * 12:00Z and 13:00+01:00 are the same instant, yet they make two artifacts unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AstArtifact astArtifact = (AstArtifact) o;
        return
                Objects.equals(url, astArtifact.url) && Objects.equals(location, astArtifact.location) && Objects.equals(timestamp, astArtifact.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, location, timestamp);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String url;

        private String location;

        private OffsetDateTime timestamp;

        /**
         * Each call returns a new artifact carrying the builder's current values; nothing checks
         * that url or location was set.
         */
        public AstArtifact build() {
            AstArtifact value = new AstArtifact();
            value.url = this.url;
            value.location = this.location;
            value.timestamp = this.timestamp;
            return value;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder timestamp(OffsetDateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }
}
