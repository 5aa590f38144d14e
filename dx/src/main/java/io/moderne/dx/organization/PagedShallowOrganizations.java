package io.moderne.dx.organization;

import io.moderne.dx.types.PageInfo;

import java.util.List;

/**
 * Paged response of organizations, holding the page info and the organization edges.
 */
record PagedShallowOrganizations(PageInfo pageInfo, List<ShallowOrganizationEdge> edges) {
}
