/*
 * Selection node for commitOptions directly under the organizations root. The root serves as both
 * its parent and its root, its type name is CommitOption, and it offers no further field
 * selectors.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseSubProjectionNode;

import java.util.Optional;

public class Organizations_CommitOptionsProjection extends BaseSubProjectionNode<OrganizationsProjectionRoot,OrganizationsProjectionRoot>  {
    public Organizations_CommitOptionsProjection(OrganizationsProjectionRoot parent, OrganizationsProjectionRoot root) {
        super(parent, root, Optional.of("CommitOption"));
    }
    
}
