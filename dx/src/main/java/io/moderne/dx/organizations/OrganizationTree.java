/*
 * Indexes organizations by id and follows parent links downward to list an organization with all
 * its descendants, breadth-first. getSubtree starts from one id, while getRoots starts from every
 * organization with no parent and joins the results in map order. Children are found by scanning
 * every organization for one whose parent's id matches, so each level visited costs a full pass
 * over the map.
 */
package io.moderne.dx.organizations;

import io.moderne.dx.types.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

class OrganizationTree {

    private final Map<String, Organization> organizationsById = new LinkedHashMap<>();

    /**
     * A repeated id replaces the earlier organization but keeps the first one's position in
     * iteration order, as LinkedHashMap does on re-insertion.
     */
    public OrganizationTree(Collection<Organization> shallowOrganizations) {
        for (Organization o : shallowOrganizations) {
            organizationsById.put(o.getId(), o);
        }
    }

    public Organization findById(String id) {
        return organizationsById.get(id);
    }

    /**
     * Returns an empty list for an unknown id; otherwise the root comes first, followed by its
     * descendants level by level.
     */
    public List<Organization> getSubtree(String rootOrganizationId) {
        List<Organization> results = new ArrayList<>();
        Organization root = organizationsById.get(rootOrganizationId);
        if (root != null) {
            collectDescendants(root, results);
        }
        return results;
    }

    /**
     * Only organizations whose parent is null count as roots. One whose parent is set but absent
     * from the map is left out, along with all of its descendants.
     */
    public List<Organization> getRoots() {
        return organizationsById.values().stream()
                .filter(o -> o.getParent() == null)
                .flatMap(root -> {
                    List<Organization> rootSubtree = new ArrayList<>();
                    collectDescendants(root, rootSubtree);
                    return rootSubtree.stream();
                })
                .collect(Collectors.toList());
    }

    private void collectDescendants(Organization org, List<Organization> result) {
        Queue<Organization> queue = new LinkedList<>();
        queue.offer(org);
        Set<String> seen = new HashSet<>();

        while (!queue.isEmpty()) {
            Organization current = queue.poll();
            // A parent cycle leads back to an organization already listed
            if (!seen.add(current.getId())) {
                continue;
            }
            result.add(current);

            // Find all children of current node
            for (Organization potential : organizationsById.values()) {
                // Matches by parent id, not by object identity, so a child whose parent is a
                // separate instance with the same id still counts.
                if (potential.getParent() != null && potential.getParent().getId().equals(current.getId())) {
                    queue.offer(potential);
                }
            }
        }
    }
}
