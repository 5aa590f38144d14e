package io.moderne.dx.organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Internal utility class to help build a complete tree of Organizations
 */
class OrganizationTree {
    /**
     * The flat collection of organizations that make up the tree.
     * All <i>children</i> organizations are not loaded, and only exist as references by their parent.
     * All organizations are keyed by their Id
     */
    private final Map<String, ShallowOrganization> organizations = new LinkedHashMap<>();

    /**
     * Constructs a tree of organizations from a flat stream of shallow organizations
     * (does not contain any children)
     *
     * @param shallowOrganizations a flat collection of Organizations
     */
    public OrganizationTree(Collection<ShallowOrganization> shallowOrganizations) {
        // Ids must be unique: a repeated id fails construction instead of silently replacing the
        // earlier entry. Insertion order is kept, so results list siblings in input order.
        for (ShallowOrganization o : shallowOrganizations) {
            if (this.organizations.put(o.id(), o) != null) {
                throw new IllegalStateException("Duplicate organization id: " + o.id());
            }
        }
    }

    /**
     * Returns the shallow representation of the specified organization by Id
     *
     * @param lookupId the id of the organization to lookup
     * @return the shallow organization, including organization's parent, or null if there is none with that id
     */
    public @Nullable
    ShallowOrganization findById(String lookupId) {
        return this.organizations.get(lookupId);
    }

    /**
     * Returns a complete list of the specified organization, including any and all of its descendant children
     *
     * @param lookupId           the id of the organization to lookup
     * @return a complete list of the specified organization, including any and all of its descendant children,
     * or an empty list if the specified id is not an existing organization
     */
    public List<ShallowOrganization> findByIdIncludingChildren(String lookupId) {
        // Ids must be non-null, since a skip-list set rejects null elements.
        Set<String> seenOrganizations = new ConcurrentSkipListSet<>();
        List<ShallowOrganization> result = new ArrayList<>();

        ShallowOrganization org = this.organizations.get(lookupId);
        if (org != null) {
            findSubtree(org, result, seenOrganizations);
        }

        return result;
    }

    /**
     * Returns a complete tree of organizations.
     *
     * @return a list of shallow organizations that constitute the entire tree of organizations, including parent and child relationships between them
     */
    public List<ShallowOrganization> findAll() {
        Set<String> seenOrganizations = new ConcurrentSkipListSet<>();

        // Organizations whose parent id is absent from the map count as roots, so a partial list
        // still appears. The seen set is shared across all roots. Organizations lying only on a
        // parent cycle have no root, so they are left out without an exception.
        return this.organizations.values()
                .stream()
                // We only want to start traversing the tree from organizations that don't have a parent
                // in our flat list of organizations
                .filter(o -> o.parent() == null || !this.organizations.containsKey(o.parent().id()))
                .flatMap(org -> {
                    List<ShallowOrganization> result = new ArrayList<>();
                    findSubtree(org, result, seenOrganizations);
                    return result.stream();
                })
                .collect(Collectors.toList());
    }

    /**
     * Traverses the tree breadth-first from the provided starting node,
     * finding all child references that link back to it.
     *
     * @param root             the organization to start traversing the tree from
     * @param result           the results of the tree traversal (doesn't need to be thread-safe)
     * @param seenOrganizations the ids of organizations that have been seen so far, used to detect cycles
     */
    private void findSubtree(ShallowOrganization root, List<ShallowOrganization> result, Set<String> seenOrganizations) {
        // offer and poll make this a FIFO queue, so output is breadth-first: the root comes first
        // and each organization comes after its parent.
        Queue<ShallowOrganization> organizationQueue = new LinkedList<>();
        organizationQueue.offer(root);

        while (!organizationQueue.isEmpty()) {
            ShallowOrganization o = organizationQueue.poll();
            // Every organization has one parent, so a second visit to an id can only come from a
            // parent cycle. For example, with A under B and B under A, starting at A reaches A
            // again.
            if (!seenOrganizations.add(o.id())) {
                throw new IllegalStateException("Cycle detected in organization tree: " + o.id());
            } else {
                result.add(o);

                // Look through all of the organizations' described parents to find the next level
                for (ShallowOrganization child : this.organizations.values()) {
                    if (child.parent() != null && child.parent().id().equals(o.id())) {
                        organizationQueue.offer(child);
                    }
                }
            }
        }
    }
}
