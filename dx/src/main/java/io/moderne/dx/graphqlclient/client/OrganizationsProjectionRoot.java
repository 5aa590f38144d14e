/*
 * Root of the field selection for an organizations result. The id and name selectors record a leaf
 * field and return the root for chaining. The commitOptions and _parent selectors register a
 * nested projection under their field name and return it, so further fields are chosen on that
 * child.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseProjectionNode;

public class OrganizationsProjectionRoot extends BaseProjectionNode {
    public Organizations_CommitOptionsProjection  commitOptions() {
        Organizations_CommitOptionsProjection  fields = new Organizations_CommitOptionsProjection (this, this);
        getFields().put("commitOptions", fields);
        return fields;
    }
    
    /**
     * The method is named _parent, but the field it records is parent.
     */
    public Organizations_ParentProjection  _parent() {
        Organizations_ParentProjection  fields = new Organizations_ParentProjection (this, this);
        getFields().put("parent", fields);
        return fields;
    }
    

    public OrganizationsProjectionRoot id() {
        getFields().put("id", null);
        return this;
    }

    public OrganizationsProjectionRoot name() {
        getFields().put("name", null);
        return this;
    }
}
