/*
 * Groups a titled list of Measure entries into one card, with value equality over the title and
 * the list. The constructor, setters and Builder all store the list by reference, so later changes
 * the caller makes to it show through.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class UpgradesAndMigrationsCard {
    private String title;
    private List<Measure> measures;

    public UpgradesAndMigrationsCard() {
    }

    public UpgradesAndMigrationsCard(String title, List<Measure> measures) {
        this.title = title;
        this.measures = measures;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Measure> getMeasures() {
        return measures;
    }

    public void setMeasures(List<Measure> measures) {
        this.measures = measures;
    }

    @Override
    public String toString() {
        // Prints each Measure through its own toString inside the quotes; a null list prints as
        // null.
        return """
                UpgradesAndMigrationsCard{title='%s',measures='%s'}\
                """
                .formatted(title, measures);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UpgradesAndMigrationsCard upgradesAndMigrationsCard = (UpgradesAndMigrationsCard) o;
        // The order of measures counts, since List.equals compares position by position. A null
        // list equals only another null list, not an empty one.
        return
                Objects.equals(title, upgradesAndMigrationsCard.title) && Objects.equals(measures, upgradesAndMigrationsCard.measures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, measures);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String title;

        private List<Measure> measures;

        /**
         * Each call yields a new card holding the builder's current title and list reference.
         */
        public UpgradesAndMigrationsCard build() {
            UpgradesAndMigrationsCard value = new UpgradesAndMigrationsCard();
            value.title = this.title;
            value.measures = this.measures;
            return value;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder measures(List<Measure> measures) {
            this.measures = measures;
            return this;
        }
    }
}
