/*
 * Queries an organization service over GraphQL through a WebClient aimed at the configured URL
 * plus /graphql. Before choosing a query it uses introspection to ask whether the paged root
 * queries or certain fields exist, and falls back to unpaged queries when they do not. It caches
 * the root-query answers for thirty minutes. Paged reads follow cursors with Reactor's expand
 * until hasNextPage is false or the end cursor is null, then flatten the edges. Full organization
 * reads also page through repositories 100 at a time and merge them into one record, while batch
 * lookups pack one aliased field per repository into a single query. Each request is deferred to
 * subscription, and most continue on the bounded elastic scheduler.
 */
package io.moderne.dx.organization;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.jayway.jsonpath.TypeRef;
import com.netflix.graphql.dgs.client.GraphQLError;
import com.netflix.graphql.dgs.client.GraphQLResponse;
import com.netflix.graphql.dgs.client.MonoGraphQLClient;
import com.netflix.graphql.dgs.client.WebClientGraphQLClient;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.dx.SkipSsl;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;
import io.moderne.dx.graphqlclient.types.DevCenter;
import io.moderne.dx.graphqlclient.types.User;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.OrganizationConnection;
import io.moderne.dx.types.OrganizationEdge;
import io.moderne.dx.types.Repository;
import io.moderne.metrics.ReactorMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
public class OrganizationServiceClient {
    /**
     * Used as both the id and the name of the synthetic organization that
     * findOrganizationsUserHasAccessTo appends to each user's list.
     */
    static final String ORPHANED_ORGANIZATION = "Orphaned";
    private final WebClient webClient;
    private final DxConfiguration configuration;
    /**
     * Three-state flag exported as a gauge. It is -1 until organizationServiceExposesRepositories
     * has emitted a result, then 1 when the Organization type has a repositories field and 0 when
     * it does not. The AtomicInteger gives the gauge a holder it can read from any thread.
     */
    private final AtomicInteger isRepositoriesSupported = new AtomicInteger(-1);

    /**
     * Number of organizations requested per page in both paged organization queries;
     * fetchPagedQueryResults writes it as the first variable.
     */
    private static final int ORGANIZATION_PAGE_SIZE = 1000;

    /**
     * Remembers, keyed by root query name, whether that query exists, for thirty minutes after
     * each write. Only organizationServiceHasQuery reads or writes it, so typeHasField results are
     * never cached. recordStats turns on hit and miss counting.
     */
    private final Cache<String, Boolean> introspectionCache = Caffeine.newBuilder()
            .recordStats()
            .expireAfterWrite(Duration.ofMinutes(30))
            .build();


    /**
     * Clones the injected builder so that the base URL and any SSL change stay on this client's
     * builder and do not alter the caller's shared builder.
     */
    public OrganizationServiceClient(DxConfiguration configuration, WebClient.Builder webClientBuilder) {
        this.configuration = configuration;
        OrganizationConfiguration organizationConfig = configuration.getOrganization();
        // Every query goes to the configured organization URL with the /graphql path joined on by
        // HttpUtils.
        String uri = HttpUtils.urlWithPath(organizationConfig.getUrl(), "/graphql");

        WebClient.Builder builder = webClientBuilder.clone()
                .baseUrl(uri);
        if (organizationConfig.isSkipSsl()) {
            SkipSsl.configure(builder);
        }
        this.webClient = builder.build();
        // The gauge reads isRepositoriesSupported at each sample, so it reports -1 until the first
        // repositories check completes.
        Metrics.gauge("moderne.dx.organization.service.graphql.repositories.supported", isRepositoriesSupported, AtomicInteger::get);
    }

    /**
     * Same check as typeHasField, with the side effect of updating the gauge. A failed check emits
     * an error and leaves the gauge unchanged.
     */
    Mono<Boolean> organizationServiceExposesRepositories() {
        return typeHasField("Organization", "repositories")
                .doOnNext(supported -> isRepositoriesSupported.set(supported ? 1 : 0));
    }

    /**
     * Not cached, so each call sends a fresh introspection request.
     */
    Mono<Boolean> devCenterRecipeExposesName() {
        return typeHasField("DevCenterRecipe", "name");
    }

    /**
     * Chooses the paged or unpaged user query from the cached introspection answer. It then
     * appends the Orphaned entry after all real organizations, so a successful result always holds
     * at least that entry. The Orphaned entry carries the configured default commit options and a
     * null fourth argument.
     */
    Mono<List<ShallowOrganization>> findOrganizationsUserHasAccessTo(String userEmail) {
        return supportsUserOrganizationsPages()
                .flatMapMany(paged -> paged ? findOrganizationsUserHasAccessToPaged(userEmail) : findOrganizationsUserHasAccessToDirect(userEmail))
                .concatWith(Flux.just(new ShallowOrganization(ORPHANED_ORGANIZATION, ORPHANED_ORGANIZATION, configuration.getOrganization().getDefaultCommitOptions(), null)))
                .collectList();
    }

    /**
     * Unpaged path: a single userOrganizations query returns every organization for the user at
     * once.
     */
    private Flux<ShallowOrganization> findOrganizationsUserHasAccessToDirect(String userEmail) {
        return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(
                                USER_TENANT_ORGANIZATIONS_ALL_QUERY,
                                Map.of("user", new User(userEmail))
                        )).publishOn(Schedulers.boundedElastic())
                .flatMapMany(resp -> {
                    // Any GraphQL error, even a single one, fails the whole flux with the errors'
                    // text as the message.
                    if (!resp.getErrors().isEmpty()) {
                        return Flux.error(new RuntimeException(resp.getErrors().toString()));
                    } else {
                        // The anonymous TypeRef keeps the generic List<ShallowOrganization> type
                        // so that JsonPath can map each element.
                        return Flux.fromIterable(resp.<List<ShallowOrganization>>extractValueAsObject("userOrganizations", new TypeRef<>() {
                        }));
                    }
                });
    }

    /**
     * The params map is created once here and reused for every page request, so each request
     * carries the user plus the latest first and after values written into it.
     */
    private Flux<ShallowOrganization> findOrganizationsUserHasAccessToPaged(String userEmail) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user", new User(userEmail));
        // The first page is requested with a null cursor, so no after variable is added.
        return fetchPagedQueryResults(null,
                USER_TENANT_ORGANIZATIONS_PAGED_QUERY, params)
                .map(resp -> resp.extractValueAsObject("userOrganizationsPages", PagedShallowOrganizations.class))
                .expand(page -> {
                    // Paging ends when the service reports no next page or gives no cursor to
                    // continue from; otherwise this page's end cursor becomes the next request's
                    // after value. For example, with 2500 organizations at 1000 per page, three
                    // pages are fetched, and the third reports hasNextPage false.
                    final String endCursor = page.pageInfo().getEndCursor();
                    if (!page.pageInfo().getHasNextPage() || (endCursor == null)) {
                        return Mono.empty();
                    }

                    return fetchPagedQueryResults(
                            endCursor,
                            USER_TENANT_ORGANIZATIONS_PAGED_QUERY, params)
                            .map(resp -> resp.extractValueAsObject("userOrganizationsPages", PagedShallowOrganizations.class));
                })
                .concatMap(result -> Flux.fromIterable(result.edges().stream()
                        .map(ShallowOrganizationEdge::node)
                        .toList()));
    }

    /**
     * Lists every organization id, using the paged query when the service has organizationsPages
     * and the single allOrganizations query otherwise, then loads each organization in full.
     * filter turns a false support answer into an empty Mono, and switchIfEmpty then swaps in the
     * unpaged flux. flatMap loads organizations concurrently, so results may arrive in a different
     * order than the ids.
     */
    Flux<OrganizationWithRepositoryInputs> fetchAllOrganizations() {
        // Each id triggers its own DevCenterRecipe name introspection before its fetch, and that
        // answer decides which organization query is sent.
        return supportsOrganizationsPages()
                .filter(supports -> supports)
                .flatMapMany(ok -> fetchAllOrganizationsPaged())
                .switchIfEmpty(fetchAllOrganizationsDirect())
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), Timer.builder("moderne.dx.organization.fetch.query.all.organizations")))
                .flatMap(idHolder -> devCenterRecipeExposesName().flatMap(exposesName -> fetchOrganization(idHolder.id(), exposesName)));
    }

    /**
     * Unpaged id listing: one allOrganizations query, with each element mapped onto IdHolder's
     * single id field.
     */
    private Flux<IdHolder> fetchAllOrganizationsDirect() {
        return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(
                                ALL_TENANT_ORGANIZATIONS_QUERY
                        )).publishOn(Schedulers.boundedElastic())
                .flatMapMany(resp -> {
                    // flatMapMany accepts a Mono here as the publisher, so an error response fails
                    // the flux the same way Flux.error would.
                    if (!resp.getErrors().isEmpty()) {
                        return Mono.error(new RuntimeException(resp.getErrors().toString()));
                    } else {
                        return Flux.fromIterable(resp.<List<IdHolder>>extractValueAsObject("allOrganizations", new TypeRef<>() {
                        }));
                    }
                });
    }

    /**
     * Paged id listing over organizationsPages. A fresh params map is passed for each page, so the
     * only variables are those that fetchPagedQueryResults sets for that request.
     */
    private Flux<IdHolder> fetchAllOrganizationsPaged() {
        return fetchPagedQueryResults(null,
                ALL_TENANT_ORGANIZATIONS_PAGED_ID_QUERY,
                new HashMap<>())
                .map(resp -> resp.extractValueAsObject("organizationsPages", OrganizationConnection.class))
                .expand(page -> {
                    // Same stop rule as the user paging: no next page or no end cursor ends the
                    // expansion; otherwise the cursor is passed on as after.
                    final String endCursor = page.getPageInfo().getEndCursor();
                    if (!page.getPageInfo().getHasNextPage() || (endCursor == null)) {
                        return Mono.empty();
                    }
                    return fetchPagedQueryResults(endCursor,
                            ALL_TENANT_ORGANIZATIONS_PAGED_ID_QUERY, new HashMap<>())
                            .map(resp -> resp.extractValueAsObject("organizationsPages", OrganizationConnection.class));
                })
                .concatMap(result -> Flux.fromStream(result.getEdges().stream()
                        .map(OrganizationEdge::getNode)
                        .map(Organization::getId)
                        .map(IdHolder::new)));
    }


    /**
     * Runs one page of a paged query. The outer defer writes first, and after when one is given,
     * into params only at subscription, so the map reflects the page being fetched. Because the
     * map belongs to the caller, those writes stay in it, and a null after leaves any earlier
     * after value in place.
     */
    private Mono<GraphQLResponse> fetchPagedQueryResults(@Nullable String after,
                                                         @Language("graphql") String query,
                                                         HashMap<String, Object> params) {
        return Mono.defer(() -> {
                    params.put("first", ORGANIZATION_PAGE_SIZE);
                    if (after != null) {
                        params.put("after", after);
                    }

                    // The inner defer creates a new client for each subscription, as every other
                    // request in this class does.
                    return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient)
                            .reactiveExecuteQuery(query, params));
                })
                .publishOn(Schedulers.boundedElastic())
                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.dx.organization.fetch.organizations.page")));
    }

    /**
     * Whether the service has an organizationsPages root query, answered from the cache when the
     * answer is present.
     */
    public Mono<Boolean> supportsOrganizationsPages() {
        return organizationServiceHasQuery("organizationsPages");
    }

    /**
     * Whether the service has a userOrganizationsPages root query, with the same caching as
     * supportsOrganizationsPages.
     */
    public Mono<Boolean> supportsUserOrganizationsPages() {
        return organizationServiceHasQuery("userOrganizationsPages");
    }

    /**
     * Asks for the names of all root query fields and looks for queryName among them. The cache
     * lookup runs when this method is called, not at subscription, so a hit returns a ready value
     * and a miss sends a request on each subscription. Two callers that both miss will both query
     * the service.
     */
    private Mono<Boolean> organizationServiceHasQuery(String queryName) {
        Boolean result = introspectionCache.getIfPresent(queryName);
        if (result != null) {
            return Mono.just(result);
        }

        return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(INTROSPECTION_QUERY_EXISTS_QUERY))
                .flatMap(resp -> {
                    // Only a response whose single error says queryType is undefined on __schema
                    // counts as lack of introspection support and is answered with false. The loop
                    // returns on its first error, so any other error, or more than one error,
                    // fails the Mono.
                    if (!resp.getErrors().isEmpty()) {
                        for (GraphQLError error : resp.getErrors()) {
                            if (resp.getErrors().size() == 1 && error.getMessage().contains("Field 'queryType' in type '__schema' is undefined")) {
                                // The service does not support query type introspection
                                return Mono.just(false);
                            } else {
                                return Mono.error(new RuntimeException(resp.getErrors().toString()));
                            }
                        }
                    }

                    // extractValueAsObject maps the __schema object onto the private records by
                    // field name.
                    QueryIntrospectionResponse introspection = resp.extractValueAsObject("__schema", new TypeRef<>() {
                    });
                    // Example: if the root fields are organization, organizationsPages and
                    // userOrganizations, asking for organizationsPages gives true and asking for
                    // userOrganizationsPages gives false.
                    for (QueryField field : introspection.queryType.fields) {
                        if (field.name.equals(queryName)) {
                            return Mono.just(true);
                        }
                    }

                    // No field matched. This false, like true results and the
                    // introspection-unsupported false, is stored in the cache by the doOnNext that
                    // follows, while errors never reach the cache.
                    return Mono.just(false);
                })
                .doOnNext(supported -> introspectionCache.put(queryName, supported));
    }

    /**
     * Loads one organization together with all its repositories. After each response, expand
     * requests the next page of 100 repositories until there is no next page or no cursor, so the
     * flux holds one response per page. includeSecurityName picks the query that also asks for the
     * security recipe's name.
     */
    private Mono<OrganizationWithRepositoryInputs> fetchOrganization(String id, boolean includeSecurityName) {
        return fetchPage(id, null, includeSecurityName)
                .expand(resp -> {
                    // An error response ends the paging with an error, which then fails the
                    // collected result.
                    if (!resp.getErrors().isEmpty()) {
                        return Flux.error(new RuntimeException(resp.getErrors().toString()));
                    }

                    io.moderne.dx.graphqlclient.types.Organization organization = resp.extractValueAsObject("organization", new TypeRef<>() {
                    });
                    // The cursor comes from the repositories connection nested inside the
                    // organization, not from a top-level page.
                    final String endCursor = organization.getRepositories().getPageInfo().getEndCursor();
                    if (!organization.getRepositories().getPageInfo().getHasNextPage() || (endCursor == null)) {
                        return Mono.empty();
                    }

                    return fetchPage(id, endCursor, includeSecurityName);
                })
                .map(resp -> resp.extractValueAsObject("organization", io.moderne.dx.graphqlclient.types.Organization.class))
                .collectList()
                .mapNotNull(organizationList -> {
                    // An empty list yields null, which mapNotNull turns into an empty Mono.
                    if (organizationList.isEmpty()) {
                        return null;
                    }
                    // The LinkedHashSet drops repositories repeated across pages while keeping the
                    // order in which they first appear. The set is handed to the record before it
                    // is filled, and the loop fills it through that same reference.
                    Set<RepositoryInput> repoInputs = new LinkedHashSet<>();
                    // Id, name, commit options, parent and dev center come from the first page
                    // only; later pages contribute just their repositories.
                    io.moderne.dx.graphqlclient.types.Organization first = organizationList.get(0);
                    OrganizationWithRepositoryInputs organization = new OrganizationWithRepositoryInputs(
                            first.getId(),
                            first.getName(),
                            first.getCommitOptions().stream().map(Enum::name).map(CommitOption::valueOf).toList(),
                            first.getParent() == null ? null : first.getParent().getId(),
                            repoInputs,
                            first.getDevCenter()
                    );

                    // Example: with 230 repositories the pages hold 100, 100 and 30 edges, and the
                    // set ends with 230 inputs if all of them are distinct.
                    for (io.moderne.dx.graphqlclient.types.Organization item : organizationList) {
                        repoInputs.addAll(item.getRepositories()
                                .getEdges()
                                .stream().map(edge -> new RepositoryInput(edge.getNode().getOrigin(), edge.getNode().getPath(), edge.getNode().getBranch()))
                                .toList());
                    }
                    return organization;
                });
    }

    /**
     * Builds one organization page request. A null after is put into the variables as it is, which
     * asks for the first page. The repository page size of 100 is separate from
     * ORGANIZATION_PAGE_SIZE.
     */
    private Mono<GraphQLResponse> fetchPage(String id, String after, boolean includeSecurityName) {
        return Mono.defer(() -> {
                    WebClientGraphQLClient client = MonoGraphQLClient.createWithWebClient(webClient);
                    Map<String, Object> params = new HashMap<>();
                    params.put("id", id);
                    params.put("first", 100);
                    params.put("after", after);
                    return client.reactiveExecuteQuery(includeSecurityName ? TENANT_ORGANIZATION_QUERY : TENANT_ORGANIZATION_QUERY_WITHOUT_SECURITY_NAME, params);
                })
                .publishOn(Schedulers.boundedElastic());
    }

    /**
     * Carries only an organization id from either listing path to fetchOrganization.
     */
    private record IdHolder(String id) {
    }

    /**
     * Looks up the organizations of many repositories in one request. The repositories are copied
     * into a list so that alias index r_N can be mapped back to the repository that produced it.
     * Both the copy and the query builder iterate the same collection, so the order matches.
     * Example: for repositories A and B, aliases r_0 and r_1 are read back and paired with A and
     * B.
     */
    Mono<Map<Repository, List<Organization>>> fetchOrganizationsBatch(Collection<Repository> repositories) {
        ArrayList<Repository> batchedRepositories = new ArrayList<>(repositories);
        return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(buildBatchedOrganizationsQuery(repositories)))
                .publishOn(Schedulers.boundedElastic())
                .flatMapMany(resp -> {
                    // An error anywhere in the batch fails the whole batch, so no partial map is
                    // returned.
                    if (!resp.getErrors().isEmpty()) {
                        return Flux.error(new RuntimeException(resp.getErrors().toString()));
                    }
                    // collectMap keys entries by repository, so if the collection holds two equal
                    // repositories, the later alias's list replaces the earlier one.
                    return Flux.range(0, repositories.size())
                            .map(ix -> {
                                List<Organization> organizations = resp.extractValueAsObject("r_%s".formatted(ix), new TypeRef<>() {
                                });
                                return new RepoOrgs(batchedRepositories.get(ix), organizations);
                            });
                })
                .collectMap(RepoOrgs::repository, RepoOrgs::organizations);
    }

    /**
     * Concatenates one aliased organizations field per repository inside a single anonymous query,
     * placing origin, path and branch into quoted string literals. The counter increments in
     * stream order and produces the aliases r_0, r_1 and so on that fetchOrganizationsBatch reads
     * back.
     */
    private static String buildBatchedOrganizationsQuery(Collection<Repository> repositories) {
        StringBuilder query = new StringBuilder();
        query.append("query {\n");

        AtomicInteger counter = new AtomicInteger(0);
        repositories.stream()
                .map(r -> GRAPHQL_BATCH_ORGANIZATIONS_QUERY.formatted("r_%s".formatted(counter.getAndIncrement()), r.getOrigin(), r.getPath(), r.getBranch()))
                .forEach(query::append);

        query.append("\n}");
        return query.toString();
    }

    /**
     * Pairs a repository with its organizations so that collectMap can split them into key and
     * value.
     */
    record RepoOrgs(Repository repository, List<Organization> organizations) {
    }

    /**
     * Asks the service for a named type's fields and reports whether fieldName is among them.
     * Unlike organizationServiceHasQuery, the answer is not cached.
     */
    private Mono<Boolean> typeHasField(String typeName, String fieldName) {
        return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(INTROSPECTION_QUERY,
                        Map.of("type", typeName)))
                .publishOn(Schedulers.boundedElastic())
                .flatMap(resp -> {
                    if (!resp.getErrors().isEmpty()) {
                        for (GraphQLError error : resp.getErrors()) {
                            // A single error mentioning "is undefined" is taken to mean the type
                            // is unknown and yields false; any other error set fails the Mono.
                            if (resp.getErrors().size() == 1 && error.getMessage().contains("is undefined")) {
                                // The type is unknown to the service
                                return Mono.just(false);
                            } else {
                                return Mono.error(new RuntimeException(resp.getErrors().toString()));
                            }
                        }
                    }

                    IntrospectionResponse introspection = resp.extractValueAsObject("__type", new TypeRef<>() {
                    });

                    // A null __type is logged at warn level and answered with false instead of
                    // failing.
                    if (introspection == null) {
                        log.warn("organization-service introspection is not working as expected. " +
                                        "Response does not contain __type: {}", resp);
                    } else {
                        // Example: for type Organization with fields id, name and repositories, a
                        // check for repositories returns true. A check for devCenter logs the
                        // whole type at trace level and returns false.
                        for (QueryField field : introspection.fields) {
                            if (field.name.equals(fieldName)) {
                                log.trace("[Introspection] Field {} found for type {}.",
                                        fieldName, introspection.name);
                                return Mono.just(true);
                            }
                        }

                        log.trace("[Introspection] Field {} NOT found for type {}\n{}",
                                fieldName,
                                introspection.name,
                                introspection);
                    }

                    return Mono.just(false);
                });
    }

    /**
     * Result of fetchOrganization: the first page's organization details plus the repositories
     * merged from every page. commitOptions and parentId are marked nullable, and parentId is null
     * for an organization without a parent.
     */
    record OrganizationWithRepositoryInputs(String id, String name, @Nullable List<CommitOption> commitOptions, @Nullable String parentId,
                                            Set<RepositoryInput> repositories, DevCenter devCenter) {
    }

    /**
     * Shape of the __type object returned by INTROSPECTION_QUERY.
     */
    private record IntrospectionResponse(String name, List<QueryField> fields) {
    }

    /**
     * Shape of the __schema object returned by INTROSPECTION_QUERY_EXISTS_QUERY; only the root
     * query type's field names are read.
     */
    private record QueryIntrospectionResponse(QueryType queryType) {
    }

    private record QueryType(String name, List<QueryField> fields) {
    }

    /**
     * Both introspection shapes list fields by name only.
     */
    private record QueryField(String name) {
    }

    // language=graphql
    @Language("graphql")
    private final static String INTROSPECTION_QUERY_EXISTS_QUERY = """
            query QueryIntrospection {
                __schema {
                    queryType {
                        fields {
                            name
                        }
                    }
                }
            }
            """;

    // language=graphql
    @Language("graphql")
    private static final String USER_TENANT_ORGANIZATIONS_ALL_QUERY = """
            query UserOrganizations($user: User!) {
                      userOrganizations(user: $user) {
                        id
                        name
                        commitOptions
                        parent {
                          id
                          name
                          commitOptions
                      }
                    }
                }
            """;

    // language=graphql
    @Language("graphql")
    private static final String USER_TENANT_ORGANIZATIONS_PAGED_QUERY = """
            query UserOrganizations($user: User!,
                                    $at: DateTime,
                                    $after: String,
                                    $first: Int) {
                  userOrganizationsPages(user: $user,
                                        at: $at,
                                        after: $after,
                                        first: $first) {
                    pageInfo {
                        hasNextPage
                        startCursor
                        endCursor
                    }
                    edges {
                        node {
                            id
                            name
                            commitOptions
                            parent {
                                id
                                name
                                commitOptions
                            }
                        }
                    }
                }
            }
            """;

    // language=graphql
    @Language("graphql")
    private static final String ALL_TENANT_ORGANIZATIONS_QUERY = """
            query AllOrganizations{
                  allOrganizations {
                    id
                }
            }
            """;
    // language=graphql
    @Language("graphql")
    private static final String ALL_TENANT_ORGANIZATIONS_PAGED_ID_QUERY = """
            query organizationsPaged($first: Int, $after: String) {
                organizationsPages(first: $first, after: $after) {
                    pageInfo {
                        hasNextPage
                        startCursor
                        endCursor
                    }
                    edges {
                        node {
                            id
                        }
                    }
                }
            }
            """;

    //language=graphql
    @Language("graphql")
    private static final String TENANT_ORGANIZATION_QUERY =
            """
                    query Organization($id:ID!, $first: Int, $after: String) {
                      organization(id:$id) {
                        id
                        name
                        commitOptions
                        parent {
                          id
                          name
                          commitOptions
                        }
                        devCenter {
                          upgradesAndMigrations {
                            title
                                measures {
                                  name
                                  recipe {
                                    recipeId
                                    options {
                                      name
                                      value
                                    }
                                  }
                                }
                            }
                            security {
                                name
                                recipeId
                                options {
                                    name
                                    value
                                }
                            }
                          }
                        repositories(first: $first, after: $after) {
                          pageInfo {
                            hasNextPage
                            startCursor
                            endCursor
                          }
                          edges {
                            node {
                              origin
                              path
                              branch
                            }
                          }
                        }
                      }
                    }
                    """;

    //language=graphql
    @Language("graphql")
    private static final String TENANT_ORGANIZATION_QUERY_WITHOUT_SECURITY_NAME =
            """
                    query Organization($id:ID!, $first: Int, $after: String) {
                      organization(id:$id) {
                        id
                        name
                        commitOptions
                        parent {
                          id
                          name
                          commitOptions
                        }
                        devCenter {
                          upgradesAndMigrations {
                            title
                                measures {
                                  name
                                  recipe {
                                    recipeId
                                    options {
                                      name
                                      value
                                    }
                                  }
                                }
                            }
                            security {
                                recipeId
                                options {
                                    name
                                    value
                                }
                            }
                          }
                        repositories(first: $first, after: $after) {
                          pageInfo {
                            hasNextPage
                            startCursor
                            endCursor
                          }
                          edges {
                            node {
                              origin
                              path
                              branch
                            }
                          }
                        }
                      }
                    }
                    """;

    // language=graphql
    @Language("graphql")
    private static final String GRAPHQL_BATCH_ORGANIZATIONS_QUERY =
            """
                        %s: organizations(repository: {
                          origin: "%s",
                          path: "%s",
                          branch: "%s"
                        }) {
                          id
                          name
                          commitOptions
                          parent {
                            id
                            name
                            commitOptions
                          }
                          devCenter {
                            upgradesAndMigrations {
                              title
                              measures {
                                name
                                recipe {
                                  recipeId
                                  options {
                                    name
                                    value
                                  }
                                }
                              }
                            }
                            security {
                              recipeId
                              options {
                                name
                                value
                              }
                            }
                          }
                        }
                    """;

    // language=graphql
    @Language("graphql")
    private static final String INTROSPECTION_QUERY = """
            query TypeIntrospection($type: String!) {
               __type(name: $type) {
                 name
                 fields {
                   name
                 }
               }
             }
            """;

}
