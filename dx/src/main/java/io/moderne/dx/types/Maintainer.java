/*
 * Holds a name and a logo string as a mutable value whose equality and hash use both fields, so
 * two maintainers with the same name but different logos are unequal. Instances come from the
 * constructors and setters or from the nested Builder.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class Maintainer {
    private String name;
    private String logo;

    public Maintainer() {
    }

    public Maintainer(String name, String logo) {
        this.name = name;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public String toString() {
        return """
                Maintainer{name='%s',logo='%s'}\
                """
                .formatted(name, logo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() instead of using instanceof means an instance of any subclass never
        // equals a plain Maintainer, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Maintainer maintainer = (Maintainer) o;
        return
                Objects.equals(name, maintainer.name) && Objects.equals(logo, maintainer.logo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, logo);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String logo;

        /**
         * Each call makes a fresh Maintainer from the builder's current fields, and any field
         * never set stays null.
         */
        public Maintainer build() {
            Maintainer value = new Maintainer();
            value.name = this.name;
            value.logo = this.logo;
            return value;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder logo(String logo) {
            this.logo = logo;
            return this;
        }
    }
}
