/*
 * Selection node for the parent field of an organizations result, typed as Organization. Its id
 * and name selectors return this node for chaining. Its commitOptions selector nests one level
 * deeper, passing this node as the parent but the shared root from getRoot. That way the deeper
 * node still refers to the top of the tree.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseSubProjectionNode;

import java.util.Optional;

public class Organizations_ParentProjection extends BaseSubProjectionNode<OrganizationsProjectionRoot,OrganizationsProjectionRoot>  {
    public Organizations_ParentProjection(OrganizationsProjectionRoot parent, OrganizationsProjectionRoot root) {
        super(parent, root, Optional.of("Organization"));
    }
    
    public Organizations_Parent_CommitOptionsProjection  commitOptions() {
        Organizations_Parent_CommitOptionsProjection  fields = new Organizations_Parent_CommitOptionsProjection (this, getRoot());
        getFields().put("commitOptions", fields);
        return fields;
    }
    

    public Organizations_ParentProjection id() {
        getFields().put("id", null);
        return this;
    }

    public Organizations_ParentProjection name() {
        getFields().put("name", null);
        return this;
    }
}
