/*
 * Root of the field selection for a userOrganizations result. The id and name selectors record a
 * leaf field and return the root for chaining. The commitOptions and _parent selectors register a
 * nested projection under their field name and return it, so further fields are chosen on that
 * child.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.BaseProjectionNode;

public class UserOrganizationsProjectionRoot extends BaseProjectionNode {
    public UserOrganizations_CommitOptionsProjection  commitOptions() {
        UserOrganizations_CommitOptionsProjection  fields = new UserOrganizations_CommitOptionsProjection (this, this);
        getFields().put("commitOptions", fields);
        return fields;
    }
    
    /**
     * The method is named _parent, but the field it records is parent.
     */
    public UserOrganizations_ParentProjection  _parent() {
        UserOrganizations_ParentProjection  fields = new UserOrganizations_ParentProjection (this, this);
        getFields().put("parent", fields);
        return fields;
    }
    

    public UserOrganizationsProjectionRoot id() {
        getFields().put("id", null);
        return this;
    }

    public UserOrganizationsProjectionRoot name() {
        getFields().put("name", null);
        return this;
    }
}
