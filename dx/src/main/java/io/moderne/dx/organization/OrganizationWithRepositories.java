package io.moderne.dx.organization;

import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Repository;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Convenience class to collect organizations and their repositories.
 */
public record OrganizationWithRepositories(
        String id,
        String name,
        @Nullable List<CommitOption> commitOptions,

        /**
         * Equals the ID of the parent organization, if any.
         */
        @Nullable String parentId,

        /**
         * The repositories of the organization.
         */
        Set<Repository> repositories) {
}
