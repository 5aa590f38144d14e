package io.moderne.dx.organization;

/**
 * Edge for an organization in a paged response.
 * This is a wrapper around the actual organization that we want to extract.
 */
record ShallowOrganizationEdge(ShallowOrganization node) {
}
