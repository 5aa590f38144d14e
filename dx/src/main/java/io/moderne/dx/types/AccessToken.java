/*
 * Describes an access token by id, description and creation time, as mutable plain data with
 * getters, setters, a Builder, and equals, hashCode and toString over all three fields. The
 * SuppressWarnings annotation only silences unused-member warnings on the class.
 */
package io.moderne.dx.types;

import java.time.OffsetDateTime;
import java.util.Objects;

@SuppressWarnings("unused")
public class AccessToken {
    private String id;
    private String description;
    private OffsetDateTime created;

    public AccessToken() {
    }

    public AccessToken(String id, String description, OffsetDateTime created) {
        this.id = id;
        this.description = description;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OffsetDateTime getCreated() {
        return created;
    }

    public void setCreated(OffsetDateTime created) {
        this.created = created;
    }

    @Override
    public String toString() {
        // The backslash at the end of the text block joins the line without a trailing newline, so
        // the result is a single line such as
        // AccessToken{id='t1',description='null',created='...'}; %s prints a null field as null.
        return """
                AccessToken{id='%s',description='%s',created='%s'}\
                """
                .formatted(id, description, created);
    }

    /**
     * created is compared with OffsetDateTime.equals, which checks the offset as well as the local
     * time, so the same instant written with two different offsets makes two tokens unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccessToken accessToken = (AccessToken) o;
        return
                Objects.equals(id, accessToken.id) && Objects.equals(description, accessToken.description) && Objects.equals(created, accessToken.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, description, created);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String id;

        private String description;

        private OffsetDateTime created;

        /**
         * Copies the builder's current three values into a new token on each call; unset values
         * stay null.
         */
        public AccessToken build() {
            AccessToken value = new AccessToken();
            value.id = this.id;
            value.description = this.description;
            value.created = this.created;
            return value;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder created(OffsetDateTime created) {
            this.created = created;
            return this;
        }
    }
}
