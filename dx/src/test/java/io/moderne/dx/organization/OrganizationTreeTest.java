/*
 * Checks OrganizationTree directly. A lookup by id returns the organization and its descendants
 * level by level, whatever order the list was given in. Duplicate ids and parent cycles are
 * refused with specific messages.
 */
package io.moderne.dx.organization;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OrganizationTreeTest {
    /**
     * The id also serves as the name, and the third field is left null.
     */
    private static ShallowOrganization org(String id, ShallowOrganization parent) {
        return new ShallowOrganization(id, id, null, parent);
    }

    @Test
    void subtreeIsTheOrganizationAndAllItsDescendantsBreadthFirst() {
        ShallowOrganization root = org("root", null);
        ShallowOrganization a = org("a", root);
        ShallowOrganization b = org("b", root);
        ShallowOrganization a1 = org("a1", a);
        // The list is given out of order, with a1 before its parent, so the expected order must
        // come from the tree and not from the input.
        OrganizationTree tree = new OrganizationTree(List.of(a1, root, a, b));
        assertThat(tree.findByIdIncludingChildren("root")).extracting(ShallowOrganization::id).containsExactly("root", "a", "b", "a1");
        assertThat(tree.findByIdIncludingChildren("a")).extracting(ShallowOrganization::id).containsExactly("a", "a1");
        assertThat(tree.findByIdIncludingChildren("missing")).isEmpty();
    }

    @Test
    void duplicateIdsAndCyclesAreRefused() {
        assertThatThrownBy(() -> new OrganizationTree(List.of(org("a", null), org("a", null))))
                .hasMessage("Duplicate organization id: a");
        // a under b and b under a
        ShallowOrganization a = org("a", org("b", null));
        ShallowOrganization b = org("b", a);
        // The lambda covers both construction and the lookup, so the cycle may be reported by
        // either.
        assertThatThrownBy(() -> new OrganizationTree(List.of(a, b)).findByIdIncludingChildren("a"))
                .hasMessage("Cycle detected in organization tree: a");
    }
}
