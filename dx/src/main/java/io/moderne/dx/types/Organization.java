/*
 * Represents an organization with an id, a name, commit options, statistics, a dashboard and an
 * optional parent Organization. Following parent links forms a chain that ends at an organization
 * whose parent is null. It is a mutable value that Jackson reads and that can also be built with
 * constructors, setters or the nested Builder. equals, hashCode and toString each include the
 * parent, so they follow the whole chain, and two organizations are equal only if their ancestors
 * are equal too.
 */
package io.moderne.dx.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

/**
 * Also read from the organization service's JSON, whose organizations carry a devCenter that has
 * no field here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class Organization {
    private String id;
    private String name;
    private List<CommitOption> commitOptions;
    /**
     * This is null at the end of a chain; otherwise it holds another full Organization, which may
     * carry its own parent.
     */
    private Organization parent;
    private Statistics statistics;
    private Dashboard dashboard;

    /**
     * Jackson can use this no-argument constructor to create the object before it sets properties.
     * With ignoreUnknown set on the class, any JSON property that has no matching setter is
     * skipped instead of raising an error.
     */
    public Organization() {
    }

    public Organization(String id, String name, List<CommitOption> commitOptions, Organization parent, Statistics statistics, Dashboard dashboard) {
        this.id = id;
        this.name = name;
        this.commitOptions = commitOptions;
        this.parent = parent;
        this.statistics = statistics;
        this.dashboard = dashboard;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CommitOption> getCommitOptions() {
        return commitOptions;
    }

    public void setCommitOptions(List<CommitOption> commitOptions) {
        this.commitOptions = commitOptions;
    }

    public Organization getParent() {
        return parent;
    }

    public void setParent(Organization parent) {
        this.parent = parent;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public String toString() {
        // parent is formatted with its own toString, so the output nests one Organization{...}
        // block per ancestor.
        return """
                Organization{id='%s',name='%s',commitOptions='%s',parent='%s',statistics='%s',dashboard='%s'}\
                """
                .formatted(id, name, commitOptions, parent, statistics, dashboard);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Organization organization = (Organization) o;
        // Comparing parent calls Organization.equals again, once per ancestor level, so the cost
        // grows with the depth of the chain.
        return
                Objects.equals(id, organization.id) && Objects.equals(name, organization.name) && Objects.equals(commitOptions, organization.commitOptions) && Objects.equals(parent, organization.parent) && Objects.equals(statistics, organization.statistics) && Objects.equals(dashboard, organization.dashboard);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, commitOptions, parent, statistics, dashboard);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String id;

        private String name;

        private List<CommitOption> commitOptions;

        private Organization parent;

        private Statistics statistics;

        private Dashboard dashboard;

        /**
         * Fields that were never set stay null, so an organization built without calling _parent
         * has no parent.
         */
        public Organization build() {
            Organization value = new Organization();
            value.id = this.id;
            value.name = this.name;
            value.commitOptions = this.commitOptions;
            value.parent = this.parent;
            value.statistics = this.statistics;
            value.dashboard = this.dashboard;
            return value;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder commitOptions(List<CommitOption> commitOptions) {
            this.commitOptions = commitOptions;
            return this;
        }

        /**
         * Sets the parent organization. This is the only Builder method whose name differs from
         * its field.
         */
        public Builder _parent(Organization parent) {
            this.parent = parent;
            return this;
        }

        public Builder statistics(Statistics statistics) {
            this.statistics = statistics;
            return this;
        }

        public Builder dashboard(Dashboard dashboard) {
            this.dashboard = dashboard;
            return this;
        }
    }
}
