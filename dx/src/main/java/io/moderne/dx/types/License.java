/*
 * Holds one license key as a mutable value whose equality and hash depend only on that key. It can
 * be made through the constructors and setter, or through the nested Builder, which copies its key
 * into a new instance on each build call.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class License {
    private String key;

    public License() {
    }

    public License(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // The trailing backslash drops the text block's final newline, and a null key prints as
        // key='null'.
        return """
                License{key='%s'}\
                """
                .formatted(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        License license = (License) o;
        return
                Objects.equals(key, license.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String key;

        public License build() {
            License value = new License();
            value.key = this.key;
            return value;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }
    }
}
