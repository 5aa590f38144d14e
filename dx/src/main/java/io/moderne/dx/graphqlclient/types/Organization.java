/*
 * Holds one organization record as plain mutable data: six fields set through the all-arguments
 * constructor, the setters or the nested Builder, and read through getters. Equality, hashing and
 * the text form all cover the same six fields, so two records with equal fields are
 * interchangeable in sets and maps. Parent is another Organization of this same type, so equality,
 * hashing and toString walk up the whole parent chain. The repositories field nests a
 * RepositoryConnection, whose page data and edges are compared the same way.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.List;
import java.util.Objects;

/**
 * An organization as the organization service returns it, with one page of its repositories.
 */
public class Organization {
    private String id;

    private String name;

    private List<CommitOption> commitOptions;

    /**
     * The enclosing organization, held as a full object rather than an id, so its own parent and
     * repositories come along with it; null when the record has no parent.
     */
    private Organization parent;

    private DevCenter devCenter;

    /**
     * Holds only the page that was set on it, together with that page's paging data; this class
     * does not fetch or merge further pages.
     */
    private RepositoryConnection repositories;

    public Organization() {
    }

    /**
     * Stores each argument as given; the list is kept by reference, so later changes to the
     * caller's list show through getCommitOptions and alter equals and hashCode.
     */
    public Organization(String id, String name, List<CommitOption> commitOptions, Organization parent, DevCenter devCenter, RepositoryConnection repositories) {
        this.id = id;
        this.name = name;
        this.commitOptions = commitOptions;
        this.parent = parent;
        this.devCenter = devCenter;
        this.repositories = repositories;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CommitOption> getCommitOptions() {
        return this.commitOptions;
    }

    public void setCommitOptions(List<CommitOption> commitOptions) {
        this.commitOptions = commitOptions;
    }

    public Organization getParent() {
        return this.parent;
    }

    public void setParent(Organization parent) {
        this.parent = parent;
    }

    public DevCenter getDevCenter() {
        return this.devCenter;
    }

    public void setDevCenter(DevCenter devCenter) {
        this.devCenter = devCenter;
    }

    public RepositoryConnection getRepositories() {
        return this.repositories;
    }

    public void setRepositories(RepositoryConnection repositories) {
        this.repositories = repositories;
    }

    /**
     * Quotes every value, even nested objects and nulls: a record with id a and no name prints as
     * Organization{id='a',name='null',...}, and the parent's own Organization{...} text appears
     * nested inside parent='...'.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Organization{");
        builder.append("id='").append(id).append("',");
        builder.append("name='").append(name).append("',");
        builder.append("commitOptions='").append(commitOptions).append("',");
        builder.append("parent='").append(parent).append("',");
        builder.append("devCenter='").append(devCenter).append("',");
        builder.append("repositories='").append(repositories).append("'");
        return builder.append("}").toString();
    }

    /**
     * Requires the exact same class, so a subclass instance never equals an Organization. Each
     * field is compared with Objects.equals, so two nulls count as equal, and the parent
     * comparison recurses up both parent chains.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Organization organization = (Organization) o;
        return Objects.equals(this.id, organization.id) && Objects.equals(this.name, organization.name) && Objects.equals(this.commitOptions, organization.commitOptions) && Objects.equals(this.parent, organization.parent) && Objects.equals(this.devCenter, organization.devCenter) && Objects.equals(this.repositories, organization.repositories);
    }

    /**
     * Hashes the same six fields that equals compares, so equal records hash alike; changing a
     * field through a setter changes the hash, so a record should not be mutated while it is a
     * HashMap key or HashSet element.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id,name,commitOptions,parent,devCenter,repositories);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    /**
     * Collects values through chained calls that each return this builder; any field left unset
     * stays null in the built record.
     */
    public static class Builder {
        private String id;

        private String name;

        private List<CommitOption> commitOptions;

        private Organization parent;

        private DevCenter devCenter;

        private RepositoryConnection repositories;

        /**
         * Creates a fresh Organization on each call from the builder's current values, so one
         * builder can produce several records; those records share any list or nested object
         * passed in, since only references are assigned.
         */
        public Organization build() {
            Organization organization = new Organization();
            organization.id = id;
            organization.name = name;
            organization.commitOptions = commitOptions;
            organization.parent = parent;
            organization.devCenter = devCenter;
            organization.repositories = repositories;
            return organization;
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

        public Builder parent(Organization parent) {
            this.parent = parent;
            return this;
        }

        public Builder devCenter(DevCenter devCenter) {
            this.devCenter = devCenter;
            return this;
        }

        public Builder repositories(RepositoryConnection repositories) {
            this.repositories = repositories;
            return this;
        }
    }
}
