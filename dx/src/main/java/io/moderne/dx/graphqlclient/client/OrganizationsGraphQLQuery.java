/*
 * Builds the request object for the organizations query, which takes one optional repository
 * argument. The nested Builder stores the repository and adds its name to a set of names. The
 * constructor puts the argument into the input map when it is non-null or was named in that set.
 * So a repository explicitly set to null is still sent, while one never set is left out.
 */
package io.moderne.dx.graphqlclient.client;

import com.netflix.graphql.dgs.client.codegen.GraphQLQuery;

import io.moderne.dx.graphqlclient.types.RepositoryInput;

import java.util.HashSet;
import java.util.Set;

public class OrganizationsGraphQLQuery extends GraphQLQuery {
    public OrganizationsGraphQLQuery(RepositoryInput repository, String queryName,
            Set<String> fieldsSet) {
        super("query", queryName);
        // Example: newRequest().repository(null).build() puts the key repository with a null
        // value, while newRequest().build() puts no key at all.
        if (repository != null || fieldsSet.contains("repository")) {
            getInput().put("repository", repository);
        }
    }

    public OrganizationsGraphQLQuery() {
        super("query");
    }

    public String getOperationName() {
        return "organizations";
    }
    
    public static Builder newRequest() {
        return new Builder();
    }
    
    public static class Builder {
        private Set<String> fieldsSet = new HashSet<>();
        
        private RepositoryInput repository;
        
        private String queryName;
        
        public OrganizationsGraphQLQuery build() {
            return new OrganizationsGraphQLQuery(repository, queryName, fieldsSet);
        }
        
        public Builder repository(RepositoryInput repository) {;
            this.repository = repository;
            fieldsSet.add("repository");
            return this;
        }
        
        public Builder queryName(String queryName) {;
            this.queryName = queryName;
            return this;
        }
    }
}
