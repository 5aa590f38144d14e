/*
 * Holds two lists: upgrades and migrations as recipe cards, and security as recipes. It is a
 * mutable bean with getters, setters and a builder. Every path that sets a list (constructor,
 * setters, builder) stores the given reference directly, so later changes to a passed list show up
 * in the object. Equality and the hash code compare both lists by value and tolerate nulls.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.List;
import java.util.Objects;

public class DevCenter {
    private List<DevCenterRecipeCard> upgradesAndMigrations;

    private List<DevCenterRecipe> security;

    public DevCenter() {
    }

    public DevCenter(List<DevCenterRecipeCard> upgradesAndMigrations, List<DevCenterRecipe> security) {
        this.upgradesAndMigrations = upgradesAndMigrations;
        this.security = security;
    }

    public List<DevCenterRecipeCard> getUpgradesAndMigrations() {
        return this.upgradesAndMigrations;
    }

    public void setUpgradesAndMigrations(List<DevCenterRecipeCard> upgradesAndMigrations) {
        this.upgradesAndMigrations = upgradesAndMigrations;
    }

    public List<DevCenterRecipe> getSecurity() {
        return this.security;
    }

    public void setSecurity(List<DevCenterRecipe> security) {
        this.security = security;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevCenter{");
        // Example output with both lists null:
        // DevCenter{upgradesAndMigrations='null',security='null'}. The quotes wrap whatever the
        // list's own toString prints.
        builder.append("upgradesAndMigrations='").append(upgradesAndMigrations).append("',");
        builder.append("security='").append(security).append("'");
        return builder.append("}").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a DevCenter, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        DevCenter devCenter = (DevCenter) o;
        return Objects.equals(this.upgradesAndMigrations, devCenter.upgradesAndMigrations) && Objects.equals(this.security, devCenter.security);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects give equal hashes.
        return Objects.hash(upgradesAndMigrations,security);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private List<DevCenterRecipeCard> upgradesAndMigrations;

        private List<DevCenterRecipe> security;

    /**
     * Fills the fields directly on an object made by the no-argument constructor, so any list
     * never given to the builder stays null.
     */
    public DevCenter build() {
        DevCenter devCenter = new DevCenter();
        devCenter.upgradesAndMigrations = upgradesAndMigrations;
        devCenter.security = security;
        return devCenter;
    }

            public Builder upgradesAndMigrations(List<DevCenterRecipeCard> upgradesAndMigrations) {
            this.upgradesAndMigrations = upgradesAndMigrations;
            return this;
        }
            public Builder security(List<DevCenterRecipe> security) {
            this.security = security;
            return this;
        }
    }
}
