/*
 * Resolves organization queries and their nested fields through OrganizationService, plus
 * latest-build lookups from the metadata repository. The top-level organization queries collect
 * their results into a list and attach that list as GraphQL local context. The statistics and
 * repositoriesPages field fetchers read that list back and narrow it by the parent organization's
 * id instead of fetching organizations again, so these fields rely on a parent that set the
 * context. Repository paging pairs a count source and a page source built from the same cached
 * organizations and the same filter, so totals match the pages returned.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsData;
import com.netflix.graphql.dgs.DgsMutation;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;
import com.netflix.graphql.dgs.exceptions.DgsEntityNotFoundException;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;
import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.auditlog.AuditAction;
import io.moderne.dx.graphql.ExtendedRelayConnection;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.types.AstArtifact;
import io.moderne.dx.types.AzureDevOpsRepository;
import io.moderne.dx.types.BitbucketCloudRepository;
import io.moderne.dx.types.BitbucketRepository;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Dashboard;
import io.moderne.dx.types.GitHubRepository;
import io.moderne.dx.types.GitLabRepository;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.OrphanedRepository;
import io.moderne.dx.types.Repository;
import io.moderne.dx.types.RepositoryBuild;
import io.moderne.dx.types.RepositoryFilter;
import io.moderne.dx.types.Statistics;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class OrganizationDataFetcher {

    private final OrganizationService organizationService;
    private final LstMetadataRepository lstMetadataRepository;
    private final AuditLog auditLog;

    @DgsQuery
    public Mono<DataFetcherResult<List<Organization>>> organizations(
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
            @InputArgument @Nullable String id
    ) {
        Flux<Organization> organizations;
        // Without an id, findAll is used for the caller's email; otherwise filterById narrows the
        // result by the given id.
        if (id == null) {
            organizations = organizationService.findAll(authEmail);
        } else {
            organizations = organizationService.filterById(authEmail, id);
        }

        // The full list serves as both the result and the local context handed to the nested
        // fields of each organization.
        return organizations
                .collectList()
                .map(results ->
                        DataFetcherResult.<List<Organization>>newResult()
                                .data(results)
                                .localContext(results)
                                .build()
                );
    }

    @DgsQuery
    public Mono<ExtendedRelayConnection<DataFetcherResult<Organization>>> organizationsPages(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail, DataFetchingEnvironment dfe) {

        // All organizations are collected first, so every page item can carry the complete list as
        // its local context even though the page holds only a slice.
        Flux<DataFetcherResult<Organization>> organizations = organizationService.findAll(authEmail)
                .collectList()
                .flatMapMany(results -> Flux.fromIterable(results)
                        .map(organization ->
                                DataFetcherResult.<Organization>newResult()
                                        .data(organization)
                                        .localContext(results)
                                        .build()
                        )
                );

        // The listing is wrapped in an audit record for the caller, and the count and the page
        // each subscribe to the organizations flux.
        return auditLog.auditMono(authEmail, "organizations", "list.organizations", AuditAction.Read, "Listed all organizations.",
                ExtendedRelayConnection.getConnection(dfe,
                    organizations.count().map(Long::intValue),
                    offset -> organizations
                            .skip(offset.getOffset())
                            .take(offset.getLimit())));
    }

    @DgsQuery
    public Mono<DataFetcherResult<Organization>> organization(
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
            @InputArgument String id) {
        return organizationService.filterById(authEmail, id)
                .collectList()
                .flatMap(results -> {
                    // filterById may return more than the requested organization, so the exact id
                    // is picked out while the whole result list stays as local context.
                    Organization organization = results.stream()
                            .filter(o -> o.getId().equals(id))
                            .findFirst()
                            .orElse(null);

                    if (organization == null) {
                        // A missing exact match becomes a not-found GraphQL error rather than a
                        // null organization.
                        return Mono.error(new DgsEntityNotFoundException("No organization found for id \"" + id + "\"."));
                    }

                    return Mono.justOrEmpty(organization)
                            .map(o -> DataFetcherResult.<Organization>newResult()
                                    .data(o)
                                    .localContext(results)
                                    .build()
                            );
                });
    }

    @DgsData(parentType = "Organization")
    public Mono<Dashboard> dashboard(DataFetchingEnvironment dfe) {
        Organization org = dfe.getSource();
        // With no parent organization the dashboard resolves empty, which gives a null field.
        if (org == null) {
            return Mono.empty();
        }
        return organizationService.devCenterDashboard(org.getId());
    }

    @DgsQuery
    Flux<CommitOption> defaultCommitOptions() {
        return organizationService.defaultCommitOptions();
    }

    // The organizations resolved by the parent query are handed down through the local context.
    @DgsData(parentType = "Organization")
    public Mono<Statistics> statistics(DataFetchingEnvironment dfe) {
        Organization org = dfe.getSource();
        List<Organization> localContext = dfe.getLocalContext();
        // Narrows the inherited list to this organization's id, then counts its repositories with
        // a predicate that accepts every repository.
        Flux<Organization> organizations = organizationService.filterById(Flux.fromIterable(localContext), org.getId()).cache();

        return organizationService
                .countRepositories(organizations, r -> true)
                .map(Statistics::new);
    }

    // The organizations resolved by the parent query are handed down through the local context.
    @DgsData(parentType = "Organization")
    public Mono<ExtendedRelayConnection<Repository>> repositoriesPages(DataFetchingEnvironment dfe, @InputArgument RepositoryFilter filter) {
        // A showMissing of true keeps every repository; false or null keeps only repositories that
        // have an ingestion time, as read by ingestedOf.
        Predicate<Repository> filterPredicate = r -> filter.getShowMissing() == Boolean.TRUE || ingestedOf(r) != null;

        Organization org = dfe.getSource();
        List<Organization> localContext = dfe.getLocalContext();
        // cache() lets the count and the page share one evaluation of the id filter over the
        // inherited list.
        Flux<Organization> organizations = organizationService.filterById(Flux.fromIterable(localContext), org.getId()).cache();

        // Count and page use the same predicate and organizations, so a total of 45 with a limit
        // of 20 gives pages at offsets 0, 20 and 40.
        return ExtendedRelayConnection
                .getConnection(dfe,
                        organizationService.countRepositories(organizations, filterPredicate),
                        offset -> organizationService.findRepositories(organizations,
                                org.getId(),
                                offset.getOffset(),
                                offset.getLimit(),
                                filterPredicate));
    }

    /**
     * Each concrete repository type has its own getIngested, so the types are checked one by one.
     * A new Repository type must be added here, or it throws whenever showMissing is not true.
     */
    private static @Nullable OffsetDateTime ingestedOf(Repository repository) {
        if (repository instanceof GitHubRepository) {
            return ((GitHubRepository) repository).getIngested();
        }
        if (repository instanceof GitLabRepository) {
            return ((GitLabRepository) repository).getIngested();
        }
        if (repository instanceof BitbucketRepository) {
            return ((BitbucketRepository) repository).getIngested();
        }
        if (repository instanceof BitbucketCloudRepository) {
            return ((BitbucketCloudRepository) repository).getIngested();
        }
        if (repository instanceof AzureDevOpsRepository) {
            return ((AzureDevOpsRepository) repository).getIngested();
        }
        if (repository instanceof OrphanedRepository) {
            return ((OrphanedRepository) repository).getIngested();
        }
        throw new IllegalArgumentException("Unknown repository type: " + repository.getClass().getName());
    }

    @DgsQuery
    public Mono<RepositoryBuild> latestBuild(@InputArgument RepositoryInput repositoryInput) {
        // fromCallable turns a null from findLatestBuild into an empty Mono, so an unknown
        // repository resolves to null instead of an error. Otherwise the build and its artifacts
        // are converted, with ingestion and last-modified times in UTC.
        return Mono.fromCallable(() -> lstMetadataRepository.findLatestBuild(repositoryInput))
                .map(r -> RepositoryBuild.newBuilder()
                        .origin(r.repository().getOrigin())
                        .path(r.repository().getPath())
                        .branch(r.repository().getBranch())
                        .buildId(r.buildId())
                        .ingested(Instant.ofEpochMilli(r.ingested()).atOffset(ZoneOffset.UTC))
                        .buildPluginName(r.buildPluginName())
                        .buildPluginVersion(r.buildPluginVersion())
                        .weight(r.weight())
                        .changeset(r.changeset())
                        .asts(r.asts().stream()
                                .map(ast -> AstArtifact.newBuilder()
                                        .url(ast.uri().toString())
                                        .location(ast.coordinates())
                                        .timestamp(Instant.ofEpochMilli(ast.lastModified())
                                                .atOffset(ZoneOffset.UTC))
                                        .build())
                                .toList()
                        )
                        .build()
                );
    }

    @DgsMutation
    public Mono<Boolean> refreshOrganizations() {
        // The mutation's result and refresh behaviour come entirely from the service.
        return organizationService.refreshOrganizations();
    }
}
