/*
 * Groups a list of UpgradesAndMigrationsCard values and one SecurityCard into a single mutable
 * value, built through setters, the two-argument constructor or the nested Builder. equals and
 * hashCode depend on both fields and on the cards' own equals and hashCode, so comparison goes
 * only as deep as those classes make it.
 */
package io.moderne.dx.types;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class Dashboard {
    /**
     * Stored as given, with no copy or null check; a null list and an empty list are different
     * values under equals.
     */
    private List<UpgradesAndMigrationsCard> upgradesAndMigrations;
    private SecurityCard security;

    public Dashboard() {
    }

    public Dashboard(List<UpgradesAndMigrationsCard> upgradesAndMigrations, SecurityCard security) {
        this.upgradesAndMigrations = upgradesAndMigrations;
        this.security = security;
    }

    public List<UpgradesAndMigrationsCard> getUpgradesAndMigrations() {
        return upgradesAndMigrations;
    }

    public void setUpgradesAndMigrations(List<UpgradesAndMigrationsCard> upgradesAndMigrations) {
        this.upgradesAndMigrations = upgradesAndMigrations;
    }

    public SecurityCard getSecurity() {
        return security;
    }

    public void setSecurity(SecurityCard security) {
        this.security = security;
    }

    @Override
    public String toString() {
        return """
                Dashboard{upgradesAndMigrations='%s',security='%s'}\
                """
                .formatted(upgradesAndMigrations, security);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dashboard dashboard = (Dashboard) o;
        // List equality goes element by element in order, so the same cards in another order make
        // two dashboards unequal.
        return
                Objects.equals(upgradesAndMigrations, dashboard.upgradesAndMigrations) && Objects.equals(security, dashboard.security);
    }

    @Override
    public int hashCode() {
        return Objects.hash(upgradesAndMigrations, security);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<UpgradesAndMigrationsCard> upgradesAndMigrations;

        private SecurityCard security;

        public Dashboard build() {
            Dashboard value = new Dashboard();
            // Both the list and the SecurityCard are shared by reference between the builder and
            // every Dashboard it builds.
            value.upgradesAndMigrations = this.upgradesAndMigrations;
            value.security = this.security;
            return value;
        }

        public Builder upgradesAndMigrations(List<UpgradesAndMigrationsCard> upgradesAndMigrations) {
            this.upgradesAndMigrations = upgradesAndMigrations;
            return this;
        }

        public Builder security(SecurityCard security) {
            this.security = security;
            return this;
        }
    }
}
