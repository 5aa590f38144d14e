/*
 * Selection node for the parent field of a userOrganizations result, typed as Organization. Its id
 * and name selectors return this node for chaining. Its commitOptions selector nests one level
 * deeper, passing this node as the parent but the shared root from getRoot. That way the deeper
 * node still refers to the top of the tree.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseSubProjectionNode;

import java.util.Optional;

public class UserOrganizations_ParentProjection extends BaseSubProjectionNode<UserOrganizationsProjectionRoot,UserOrganizationsProjectionRoot>  {
    public UserOrganizations_ParentProjection(UserOrganizationsProjectionRoot parent, UserOrganizationsProjectionRoot root) {
        super(parent, root, Optional.of("Organization"));
    }
    
    public UserOrganizations_Parent_CommitOptionsProjection  commitOptions() {
        UserOrganizations_Parent_CommitOptionsProjection  fields = new UserOrganizations_Parent_CommitOptionsProjection (this, getRoot());
        getFields().put("commitOptions", fields);
        return fields;
    }
    

    public UserOrganizations_ParentProjection id() {
        getFields().put("id", null);
        return this;
    }

    public UserOrganizations_ParentProjection name() {
        getFields().put("name", null);
        return this;
    }
}
