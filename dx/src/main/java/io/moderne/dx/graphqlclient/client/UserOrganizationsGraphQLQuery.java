/*
 * Builds the request object for the userOrganizations query, which takes a user and a point in
 * time. The nested Builder stores each argument and adds its name to a set of names. The
 * constructor puts an argument into the input map when it is non-null or was named in that set. So
 * explicit nulls are sent, while untouched arguments are left out entirely.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.GraphQLQuery;

import io.moderne.dx.graphqlclient.types.User;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

public class UserOrganizationsGraphQLQuery extends GraphQLQuery {
    public UserOrganizationsGraphQLQuery(User user, OffsetDateTime at, String queryName,
            Set<String> fieldsSet) {
        super("query", queryName);
        if (user != null || fieldsSet.contains("user")) {
            getInput().put("user", user);
        }
        // Example: newRequest().user(u).build() puts only user, but adding at(null) also puts the
        // key at with a null value.
        if (at != null || fieldsSet.contains("at")) {
            getInput().put("at", at);
        }
    }

    public UserOrganizationsGraphQLQuery() {
        super("query");
    }

    public String getOperationName() {
        return "userOrganizations";
    }
    
    public static Builder newRequest() {
        return new Builder();
    }
    
    public static class Builder {
        private Set<String> fieldsSet = new HashSet<>();
        
        private User user;
        
        private OffsetDateTime at;
        
        private String queryName;
        
        public UserOrganizationsGraphQLQuery build() {
            return new UserOrganizationsGraphQLQuery(user, at, queryName, fieldsSet);
        }
        
        public Builder user(User user) {;
            this.user = user;
            fieldsSet.add("user");
            return this;
        }
        
        public Builder at(OffsetDateTime at) {;
            this.at = at;
            fieldsSet.add("at");
            return this;
        }
        
        public Builder queryName(String queryName) {;
            this.queryName = queryName;
            return this;
        }
    }
}
