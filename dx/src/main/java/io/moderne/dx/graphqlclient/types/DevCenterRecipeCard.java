/*
 * Holds a card title and its ordered list of measures, with value equality and a builder. Equality
 * reaches down through the nested types. Two cards are equal only when their titles match and
 * their measure lists hold equal measures in the same order, with each measure compared by name
 * and recipe.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.List;
import java.util.Objects;

public class DevCenterRecipeCard {
    private String title;

    /**
     * Kept as the caller's list itself and may be null; nothing here copies or checks it.
     */
    private List<DevCenterMeasure> measures;

    public DevCenterRecipeCard() {
    }

    public DevCenterRecipeCard(String title, List<DevCenterMeasure> measures) {
        this.title = title;
        this.measures = measures;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DevCenterMeasure> getMeasures() {
        return this.measures;
    }

    public void setMeasures(List<DevCenterMeasure> measures) {
        this.measures = measures;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevCenterRecipeCard{");
        builder.append("title='").append(title).append("',");
        builder.append("measures='").append(measures).append("'");
        return builder.append("}").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A subclass instance never equals a plain card, because classes are compared exactly.
        if (o == null || getClass() != o.getClass()) return false;
        DevCenterRecipeCard devCenterRecipeCard = (DevCenterRecipeCard) o;
        return Objects.equals(this.title, devCenterRecipeCard.title) && Objects.equals(this.measures, devCenterRecipeCard.measures);
    }

    @Override
    public int hashCode() {
        // Hashing the list hashes every measure and, through them, every recipe and option, so the
        // cost grows with the whole nested tree.
        return Objects.hash(title,measures);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private String title;

        private List<DevCenterMeasure> measures;

        /**
         * Fields never set on the builder stay null in the built card.
         */
        public DevCenterRecipeCard build() {
            DevCenterRecipeCard devCenterRecipeCard = new DevCenterRecipeCard();
            devCenterRecipeCard.title = title;
            devCenterRecipeCard.measures = measures;
            return devCenterRecipeCard;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder measures(List<DevCenterMeasure> measures) {
            this.measures = measures;
            return this;
        }
    }
}
