/*
 * Selection node for commitOptions inside the parent selection, two levels below the
 * userOrganizations root. Its parent type is the parent projection, while its root stays the
 * userOrganizations root.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseSubProjectionNode;

import java.util.Optional;

public class UserOrganizations_Parent_CommitOptionsProjection extends BaseSubProjectionNode<UserOrganizations_ParentProjection,UserOrganizationsProjectionRoot>  {
    public UserOrganizations_Parent_CommitOptionsProjection(UserOrganizations_ParentProjection parent, UserOrganizationsProjectionRoot root) {
        super(parent, root, Optional.of("CommitOption"));
    }
    
}
