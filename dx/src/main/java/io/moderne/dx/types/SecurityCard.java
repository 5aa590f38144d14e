/*
 * Groups a named list of SecurityMeasure entries into one card, with value equality over the name
 * and the list. Every construction path keeps the list by reference. The Builder copies its two
 * values into a new instance on each build.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class SecurityCard {
    private String name;
    private List<SecurityMeasure> measures;

    public SecurityCard() {
    }

    public SecurityCard(String name, List<SecurityMeasure> measures) {
        this.name = name;
        this.measures = measures;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SecurityMeasure> getMeasures() {
        return measures;
    }

    public void setMeasures(List<SecurityMeasure> measures) {
        this.measures = measures;
    }

    @Override
    public String toString() {
        return """
                SecurityCard{name='%s',measures='%s'}\
                """
                .formatted(name, measures);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityCard securityCard = (SecurityCard) o;
        // List.equals makes the order of measures significant, and each SecurityMeasure comparison
        // in turn compares its name and its Recipe.
        return
                Objects.equals(name, securityCard.name) && Objects.equals(measures, securityCard.measures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, measures);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private List<SecurityMeasure> measures;

        /**
         * Built cards share the builder's measures list, so adding to that list afterwards changes
         * every card built from it.
         */
        public SecurityCard build() {
            SecurityCard value = new SecurityCard();
            value.name = this.name;
            value.measures = this.measures;
            return value;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder measures(List<SecurityMeasure> measures) {
            this.measures = measures;
            return this;
        }
    }
}
