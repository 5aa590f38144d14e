/*
 * Selection node for commitOptions inside the parent selection, two levels below the organizations
 * root. Its parent type is the parent projection, while its root stays the organizations root.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseSubProjectionNode;

import java.util.Optional;

public class Organizations_Parent_CommitOptionsProjection extends BaseSubProjectionNode<Organizations_ParentProjection,OrganizationsProjectionRoot>  {
    public Organizations_Parent_CommitOptionsProjection(Organizations_ParentProjection parent, OrganizationsProjectionRoot root) {
        super(parent, root, Optional.of("CommitOption"));
    }
    
}
