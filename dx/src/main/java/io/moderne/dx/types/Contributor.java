/*
 * Pairs a contributor's name and email with an int line count, as a mutable bean with setters, an
 * all-args constructor and a fluent Builder that all fill the same three fields. equals and
 * hashCode use all three, so the same name and email with different counts are distinct values.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class Contributor {
    private String name;
    private String email;
    /**
     * A primitive, so it defaults to 0 when never set and cannot be null; nothing here rejects
     * negative values.
     */
    private int lineCount;

    public Contributor() {
    }

    public Contributor(String name, String email, int lineCount) {
        this.name = name;
        this.email = email;
        this.lineCount = lineCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    @Override
    public String toString() {
        // lineCount is also wrapped in quotes, e.g. lineCount='12', though it is a number.
        return """
                Contributor{name='%s',email='%s',lineCount='%s'}\
                """
                .formatted(name, email, lineCount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Contributor contributor = (Contributor) o;
        // The strings are compared null-tolerantly with Objects.equals, while lineCount uses ==
        // because it is primitive.
        return
                Objects.equals(name, contributor.name) && Objects.equals(email, contributor.email) && lineCount == contributor.lineCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, email, lineCount);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String email;

        private int lineCount;

        public Contributor build() {
            Contributor value = new Contributor();
            value.name = this.name;
            value.email = this.email;
            // Without a lineCount call the built value keeps 0.
            value.lineCount = this.lineCount;
            return value;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder lineCount(int lineCount) {
            this.lineCount = lineCount;
            return this;
        }
    }
}
