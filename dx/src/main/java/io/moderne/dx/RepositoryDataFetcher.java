/*
 * Answers two GraphQL queries through the DGS framework: organizations, streamed as a reactive
 * Flux and filtered by an optional id, and organization, fetched by a single id.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;

import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openrewrite.internal.lang.Nullable;

import reactor.core.publisher.Flux;

@DgsComponent
public class RepositoryDataFetcher {

    private final Map<String, Collection<Repository>>repositories = new ConcurrentHashMap<>();

    /**
     * The id argument is marked nullable, so the query may be called without it.
     */
    @DgsQuery
    public Flux<Organization> organizations(@Nullable @InputArgument String id) {
        return Flux.empty();
    }

    @DgsQuery
    public Organization organization(@InputArgument String id) {
        return null;
    }

}
