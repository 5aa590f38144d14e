package io.moderne.dx.types;

/**
 * The order to sort {@link RepositoryFields} on.
 */
public enum SortOrder {
    /**
     * ASC is the default sortOrder in both RepositoryFilter and its Builder.
     */
    ASC,
    DESC
}
