/*
 * Selection node for commitOptions directly under the userOrganizations root. The root serves as
 * both its parent and its root, its type name is CommitOption, and it offers no further field
 * selectors.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseSubProjectionNode;

import java.util.Optional;

public class UserOrganizations_CommitOptionsProjection extends BaseSubProjectionNode<UserOrganizationsProjectionRoot,UserOrganizationsProjectionRoot>  {
    public UserOrganizations_CommitOptionsProjection(UserOrganizationsProjectionRoot parent, UserOrganizationsProjectionRoot root) {
        super(parent, root, Optional.of("CommitOption"));
    }
    
}
