/*
 * Names the eight repository fields that RepositoryFilter uses for sortBy and filterBy.
 */
package io.moderne.dx.types;

public enum RepositoryFields {

    ORIGIN,
    PATH,
    ORGANIZATION,
    NAME,
    BRANCH,
    CHANGESET,
    INGESTED,
    WEIGHT
}
