package io.moderne.dx.organization;

import io.moderne.dx.types.CommitOption;

import java.util.List;

/**
 * Shallow representation of an organization
 *
 * @param name          the name of the organization
 * @param commitOptions the commit types available for the organization
 */
record ShallowOrganization(String id,
                           String name,
                           List<CommitOption> commitOptions,
                           ShallowOrganization parent) {
}
