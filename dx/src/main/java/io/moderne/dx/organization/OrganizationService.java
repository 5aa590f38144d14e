/*
 * Provides three interchangeable ways to answer organization and repository queries. Disconnected
 * reports one fixed "All" organization over the stored AST artifacts. Csv keeps an in-memory map
 * that is read once at construction and has its repositories rebuilt on a timer. Connected fills a
 * concurrent map and an OrganizationTree from a remote client or a persisted snapshot, and saves
 * each fetched map back to OrganizationRepository. All background sync work shares the one-thread
 * REPOSITORY_SYNC scheduler. Shared static helpers convert between Organization and
 * ShallowOrganization and fill in default commit options.
 */
package io.moderne.dx.organization;

import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.artifacts.AstArtifactStore;
import io.moderne.dx.artifacts.storage.OrganizationRepository;
import io.moderne.dx.artifacts.storage.StoredAstArtifact;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.graphqlclient.types.DevCenter;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Dashboard;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Recipe;
import io.moderne.dx.types.Repository;
import io.moderne.dx.types.SecurityCard;
import io.moderne.dx.types.SecurityMeasure;
import io.moderne.dx.types.UpgradesAndMigrationsCard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import static io.micrometer.core.instrument.Metrics.counter;
import static io.moderne.metrics.ReactorMetrics.recordFluxMetrics;
import static io.moderne.metrics.ReactorMetrics.recordMonoMetrics;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Query, search and traverse the Organizational structure of an enterprise.
 *
 */
public interface OrganizationService {
    /**
     * Reactor's newBoundedElastic takes a thread cap and a queued-task cap, so this scheduler has
     * at most one worker thread and queues at most one task. Sync work from Csv and Connected
     * therefore runs one job at a time, and the scheduler rejects tasks submitted beyond that
     * queue.
     */
    Scheduler REPOSITORY_SYNC = Schedulers.newBoundedElastic(1, 1, "repository-sync");

    /**
     * Disconnected and Csv ignore email. Connected limits the result to organizations the client
     * reports the user can access, plus whatever the tree returns beneath each of them.
     */
    Flux<Organization> findAll(String email);

    /**
     * Disconnected matches only the "All" id, Csv searches its own map, and Connected searches
     * within the user's accessible organizations.
     */
    Flux<Organization> filterById(String email, String id);

    /**
     * Works on a hierarchy the caller has already resolved, such as the output of findAll, instead
     * of the implementation's own data.
     */
    Flux<Organization> filterById(Flux<Organization> hierarchy, String id);

    /**
     * @return Repositories that match the given predicate.
     */
    Flux<Repository> findRepositories(Flux<Organization> hierarchy, String email,
                                      int offset, int limit, Predicate<Repository> recipe);

    /**
     * Unlike findRepositories, this applies no offset or limit. The Disconnected implementation
     * also ignores both the hierarchy and the predicate.
     */
    Mono<Integer> countRepositories(Flux<Organization> hierarchy,
                                    Predicate<Repository> recipe);

    /**
     * Each implementation defers reading its list until subscription, so every subscriber gets the
     * full sequence.
     */
    Flux<CommitOption> defaultCommitOptions();

    /**
     * Forces a refresh of organizations when available.
     */
    Mono<Boolean> refreshOrganizations();

    /**
     * @return the devcenter dashboard report for a given organization.
     */
    Mono<Dashboard> devCenterDashboard(String organizationId);

    /**
     * Performs no background sync and holds no mutable state. Repositories come straight from the
     * artifact store on each call.
     */
    @AllArgsConstructor
    class Disconnected implements OrganizationService {
        /**
         * Holds all five commit options. The same list serves as the options of ALL_ORGANIZATION
         * and as the result of defaultCommitOptions().
         */
        private static final List<CommitOption> defaultCommitOptions = List.of(
                CommitOption.Direct,
                CommitOption.Branch,
                CommitOption.Fork,
                CommitOption.PullRequest,
                CommitOption.ForkAndPullRequest
        );
        /**
         * The only organization this implementation exposes. Its id "All" is the one value that
         * either filterById overload matches.
         */
        static Organization ALL_ORGANIZATION = Organization.newBuilder()
                .id("All")
                .name("All")
                .commitOptions(defaultCommitOptions)
                .build();

        private final TypedRepositoryBuilder typedRepositoryBuilder;
        /**
         * Its list() supplies every stored artifact. Both repository queries call it afresh, so
         * each call reflects the current contents of the store.
         */
        private final AstArtifactStore repositoryFinder;

        @Override
        public Flux<Organization> findAll(String email) {
            return Flux.just(ALL_ORGANIZATION);
        }

        @Override
        public Flux<Organization> filterById(String email, String id) {
            // Calling equals on the constant means a null id yields an empty Flux instead of
            // throwing.
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> hierarchy, String id) {
            // The hierarchy argument is never subscribed, so any upstream work in it does not run.
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        /**
         * For example, with offset 20 and limit 10, the 21st through 30th artifacts that pass the
         * predicate are emitted, in the order list() returns them.
         */
        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String ignored,
                                                 int offset, int limit, Predicate<Repository> recipe) {
            // The hierarchy is not applied: the stored artifacts that pass the predicate are
            // paged by offset and limit.
            return Flux.fromIterable(repositoryFinder.list())
                    .map(typedRepositoryBuilder::toRepository)
                    .filter(recipe)
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy, Predicate<Repository> ignored) {
            // Returns the store size as it is when this method is called, because list() runs at
            // assembly time rather than on subscription. No predicate or hierarchy is applied.
            return Mono.just(repositoryFinder.list().size());
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            return Flux.defer(() -> Flux.fromIterable(defaultCommitOptions));
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // There is nothing to refresh, so this completes with true at once.
            return Mono.just(true);
        }

        @Override
        public Mono<Dashboard> devCenterDashboard(String ignored) {
            // There is no dashboard data without an organization service, so subscribers see
            // completion with no value.
            return Mono.empty();
        }
    }

    /**
     * Organizations come from OrganizationStructureService once. After that, only their
     * repositories are rebuilt, by the periodic sync or by refreshOrganizations.
     */
    @Slf4j
    class Csv implements OrganizationService {
        private final List<CommitOption> defaultCommitOptions;
        private final OrganizationStructureService organizationStructureService;
        /**
         * Keyed by organization id. It is a concurrent map because the sync thread replaces
         * entries while request threads iterate over it.
         */
        private final Map<String, OrganizationWithRepositories> organizationMap;

        public Csv(
                DxConfiguration configuration,
                OrganizationStructureService organizationStructureService) {
            // The map is copied here and readOrganizationStructure is not called again, so the set
            // of organization ids is fixed after construction.
            this.organizationMap = new ConcurrentHashMap<>(organizationStructureService.readOrganizationStructure());
            this.defaultCommitOptions = configuration.getOrganization().getDefaultCommitOptions();
            this.organizationStructureService = organizationStructureService;

            // The first tick fires after 10 seconds and later ticks follow every
            // syncIntervalDuration. concatMap runs one rebuild at a time. Ticks that arrive while
            // a rebuild is still running are dropped and counted. onErrorContinue logs a failed
            // rebuild and keeps the interval alive. doFinally logs at error level because this
            // stream is meant to run for the life of the service. The Disposable returned by
            // subscribe is not kept.
            Flux.interval(
                            Duration.ofSeconds(10),
                            configuration.getOrganization().syncIntervalDuration()
                    )
                    .publishOn(REPOSITORY_SYNC)
                    .onBackpressureDrop(l -> {
                        // The plural suffix is empty only when the tick value is 1. For example,
                        // tick 3 logs "3 triggers dropped."
                        log.trace("[Organization] {} trigger{} dropped.", l, l == 1 ? "" : "s");
                        counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(l -> log.debug("[Organization] Sync ingested repositories started."))
                    .concatMap(l -> updateIngestedRepositories()
                            .doOnSuccess(v -> log.debug("[Organization] Organization ingested repository sync complete.")))
                    .transform(recordFluxMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync")))
                    .onErrorContinue((e, o) -> log.debug("[Organization] Sync failed.", e))
                    .doFinally(type -> log.error("[Organization] Organization repository sync terminated unexpectedly with signal {}", type))
                    .subscribeOn(REPOSITORY_SYNC)
                    .subscribe();
        }

        /**
         * Rebuilds each organization's repositories from origin, path and branch through
         * buildRepository, with distinct() dropping repeated inputs. The complete map is built
         * before it replaces the shared one's entries, so a failure part way through leaves the old
         * contents untouched. Nothing runs until subscribed.
         */
        private Mono<Void> updateIngestedRepositories() {
            return Mono.fromRunnable(() -> {
                // A LinkedHashMap preserves the iteration order of the shared map while the
                // replacement entries are collected.
                Map<String, OrganizationWithRepositories> newOrganizationMap = new LinkedHashMap<>();
                organizationMap.forEach((id, organization) -> {
                    // distinct() compares RepositoryInput values, so two repositories with the
                    // same origin, path and branch are built only once. The LinkedHashSet then
                    // also drops repeats among the built repositories and keeps their first-seen
                    // order.
                    Set<Repository> updatedRepositories = organization.repositories().stream()
                            .map(repository -> new RepositoryInput(repository.getOrigin(), repository.getPath(), repository.getBranch()))
                            .distinct()
                            .map(organizationStructureService::buildRepository)
                            .collect(toCollection(LinkedHashSet::new));
                    // Only the repositories change. The id, name, commit options and parent id are
                    // carried over unchanged.
                    newOrganizationMap.put(id, new OrganizationWithRepositories(organization.id(), organization.name(), organization.commitOptions(), organization.parentId(),
                            updatedRepositories));
                });
                // Writing the new entries before removing stale keys means concurrent readers
                // never see an emptied map between the two steps.
                organizationMap.putAll(newOrganizationMap);
                // Removes any key that is absent from the rebuilt map.
                organizationMap.keySet().retainAll(newOrganizationMap.keySet());
            });
        }

        @Override
        public Flux<Organization> findAll(String email) {
            // The email is ignored, so every organization in the map is returned, each carrying
            // its full parent chain.
            return Flux.fromIterable(organizationMap.values())
                    .mapNotNull(organization -> toOrganization(organization, defaultCommitOptions));
        }

        /**
         * Walks parentId links through the map, so the parent chain must end at an organization
         * with no parent. A parentId that is not in the map gives null here and leaves _parent
         * unset. For example, with B having parentId A and A having none, B is built with A as its
         * _parent, and A's _parent is null. Null commit options are replaced by the configured
         * defaults at every level.
         */
        private @Nullable Organization toOrganization(@Nullable OrganizationWithRepositories orgWithRepos, List<CommitOption> defaultCommitOptions) {
            if (orgWithRepos == null) {
                return null;
            }
            return Organization.newBuilder()
                    .id(orgWithRepos.id())
                    .name(orgWithRepos.name())
                    .commitOptions(orgWithRepos.commitOptions() == null ? defaultCommitOptions : orgWithRepos.commitOptions())
                    ._parent(orgWithRepos.parentId() == null ? null : toOrganization(organizationMap.get(orgWithRepos.parentId()), defaultCommitOptions))
                    .build();
        }

        /*
         * Builds the organization with its parent chain, without repositories.
         */
        private @Nullable ShallowOrganization toShallowOrganization(@Nullable OrganizationWithRepositories organization) {
            // Leaves commitOptions as stored, possibly null, so the default is applied later by
            // the static toOrganization.
            if (organization == null) {
                return null;
            }
            return new ShallowOrganization(
                    organization.id(),
                    organization.name(),
                    organization.commitOptions(),
                    organization.parentId() == null ? null : toShallowOrganization(organizationMap.get(organization.parentId()))
            );
        }

        @Override
        public Flux<Organization> filterById(String email, String id) {
            // Rebuilds the tree from the current map on every call and ignores email. The
            // organizations returned by findByIdIncludingChildren for id are converted back with
            // the configured defaults.
            return Flux.fromIterable(organizationMap.values())
                    .mapNotNull(this::toShallowOrganization)
                    .collectList()
                    .map(OrganizationTree::new)
                    .map(tree -> tree.findByIdIncludingChildren(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(organization -> OrganizationService.toOrganization(organization, defaultCommitOptions));
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> hierarchy, String id) {
            // Reads the caller's hierarchy instead of the map, converting through the interface's
            // static toShallowOrganization, and then applies the same tree lookup as the overload
            // above.
            return hierarchy.map(OrganizationService::toShallowOrganization)
                    .collectList()
                    .map(OrganizationTree::new)
                    .map(tree -> tree.findByIdIncludingChildren(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(organization -> OrganizationService.toOrganization(organization, defaultCommitOptions));
        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String ignored,
                                                 int offset, int limit, Predicate<Repository> recipe) {
            // Organizations whose ids are not in the map contribute nothing. The predicate runs
            // before de-duplication, and de-duplication on origin, path and branch means a
            // repository shared by several organizations is emitted once. Paging is applied last,
            // to the de-duplicated sequence.
            return hierarchy
                    .filter(organization -> organizationMap.containsKey(organization.getId()))
                    .flatMap(organization -> Flux.fromIterable(organizationMap.get(organization.getId()).repositories()))
                    .filter(recipe)
                    .distinct(r -> new RepositoryInput(r.getOrigin(), r.getPath(), r.getBranch()))
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy, Predicate<Repository> filter) {
            // Counts every distinct repository that passes the filter, with no paging.
            // Long::intValue narrows the count, so a total above Integer.MAX_VALUE would wrap.
            return hierarchy
                    .filter(organization -> organizationMap.containsKey(organization.getId()))
                    .flatMap(organization -> Flux.fromIterable(organizationMap.get(organization.getId()).repositories()))
                    .distinct(r -> new RepositoryInput(r.getOrigin(), r.getPath(), r.getBranch()))
                    .filter(filter)
                    .count()
                    .map(Long::intValue);
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            // The list comes from configuration once, at construction, so later configuration
            // changes are not seen here.
            return Flux.defer(() -> Flux.fromIterable(this.defaultCommitOptions));
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // Runs the same rebuild as the timer, but on the subscribing thread, because
            // updateIngestedRepositories adds no subscribeOn. Errors reach the caller, and success
            // maps to true.
            return updateIngestedRepositories()
                    .thenReturn(true);
        }

        @Override
        public Mono<Dashboard> devCenterDashboard(String ignored) {
            // Csv has no dashboard data, so this completes with no value.
            return Mono.empty();
        }
    }

    /**
     * Starts by loading the persisted snapshot, then fetches from the organization service on
     * later ticks. Request methods that need organizationTree return empty until the first load or
     * fetch completes.
     */
    @Slf4j
    class Connected implements OrganizationService {
        /**
         * Keyed by organization id. The sync thread replaces its contents, while request methods
         * and devCenterDashboard read it concurrently.
         */
        private final Map<String, OrganizationWithDevCenter> organizationRepositoryMap = new ConcurrentHashMap<>();
        /**
         * Null until updateInMemoryOrganizationData first runs. It is volatile so request threads
         * see each newly built tree as soon as it is assigned.
         */
        private volatile @Nullable OrganizationTree organizationTree;
        private final TypedRepositoryBuilder typedRepositoryBuilder;
        private final AstArtifactStore repositoryFinder;
        private final DxConfiguration configuration;
        private final OrganizationServiceClient client;

        /**
         * Makes the outdated-schema warning appear at most once per instance, however many syncs
         * fall back.
         */
        private final AtomicBoolean warnLogged = new AtomicBoolean();

        private final OrganizationRepository organizationRepository;

        public Connected(
                DxConfiguration configuration,
                TypedRepositoryBuilder typedRepositoryBuilder,
                AstArtifactStore repositoryFinder,
                WebClient.Builder webClientBuilder,
                OrganizationRepository organizationRepository
        ) {
            this.organizationRepository = organizationRepository;
            this.typedRepositoryBuilder = typedRepositoryBuilder;
            this.configuration = configuration;
            this.repositoryFinder = repositoryFinder;
            // The decoding buffer limit is 16 × 1024 × 1024 = 16,777,216 bytes. Responses larger
            // than this fail to decode.
            this.client = new OrganizationServiceClient(
                    configuration,
                    webClientBuilder.codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(16 * 1024 * 1024))
            );

            log.info(
                    "Organization services will be provided by {}",
                    configuration.getOrganization().getUrl()
            );

            // Starts as true so the first tick reads the stored snapshot. It is cleared only in
            // doOnSuccess, so a failed load is tried again on the next tick, and every later tick
            // calls updateRepositoryMap.
            AtomicBoolean loadStoredSnapshot = new AtomicBoolean(true);

            // Same schedule and error handling as Csv. Each tick either loads the stored snapshot
            // or fetches from the service, chosen by loadStoredSnapshot.
            Flux.interval(
                            Duration.ofSeconds(10),
                            configuration.getOrganization().syncIntervalDuration()
                    )
                    .publishOn(REPOSITORY_SYNC)
                    .onBackpressureDrop(l -> {
                        // The plural suffix is empty only when the tick value is 1, as in the Csv
                        // sync.
                        log.trace("[Organization] {} trigger{} dropped.", l, l == 1 ? "" : "s");
                        counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(l -> log.debug("[Organization] Sync started."))
                    .concatMap(l -> {
                        if (loadStoredSnapshot.get()) {
                            return loadRepositoryMap()
                                    .doOnSuccess(v -> {
                                        log.debug("[Organization] Organization repository load sync complete.");
                                        // doOnSuccess also fires when the Mono completes empty, so
                                        // even a load that produced no map switches later ticks to
                                        // the service.
                                        loadStoredSnapshot.set(false);
                                    });
                        } else {
                            return updateRepositoryMap()
                                    .doOnSuccess(v -> log.debug("[Organization] Organization repository sync complete."));
                        }
                    })
                    .transform(recordFluxMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync")))
                    .onErrorContinue((e, o) -> log.debug("[Organization] Sync failed.", e))
                    .doFinally(type -> log.error("[Organization] Organization repository sync terminated unexpectedly with signal {}", type))
                    .subscribeOn(REPOSITORY_SYNC)
                    .subscribe();
        }

        private Mono<Void> loadRepositoryMap() {
            // count() runs when this method is called, not on subscription. An empty store falls
            // back to a live fetch, so a first start still gets data.
            if (this.organizationRepository.count() == 0) {
                return updateRepositoryMap();
            } else {
                // If loadAll returns null, fromCallable completes empty and the in-memory data is
                // left untouched.
                return Mono.fromCallable(organizationRepository::loadAll)
                        .doOnNext(this::updateInMemoryOrganizationData)
                        .transform(recordMonoMetrics(
                                Timer.start(),
                                Timer.builder("moderne.dx.organization.load.repository.store")))
                        .subscribeOn(REPOSITORY_SYNC).then();
            }
        }

        private Mono<Void> updateRepositoryMap() {
            // The service is asked whether it exposes repositories. If it does not, the warning is
            // logged once and the Mono goes empty, which sends control to the fallback at the
            // second switchIfEmpty below. When the check passes, collectList always emits a list,
            // even an empty one, so the fallback is not used on that path.
            return Mono.just(client)
                    .filterWhen(OrganizationServiceClient::organizationServiceExposesRepositories)
                    .switchIfEmpty(Mono.defer(() -> {
                        if (warnLogged.compareAndSet(false, true)) {
                            log.warn("Organization service schema is outdated. Unable to expose missing repositories. Please update to the latest schema to support this feature.");
                        }
                        return Mono.empty();
                    }))
                    .flatMap(client -> client.fetchAllOrganizations()
                            .collectList()
                            .publishOn(REPOSITORY_SYNC)
                            .map(listFromService -> {
                                Map<String, OrganizationWithDevCenter> orgMapFromService = new LinkedHashMap<>();
                                // The merge function keeps the first artifact when two share a
                                // RepositoryInput, so toMap does not throw on duplicate keys.
                                Map<RepositoryInput, StoredAstArtifact> astArtifacts = repositoryFinder.list().stream()
                                        .collect(toMap(StoredAstArtifact::getRepositoryInput, identity(), (d1, d2) -> d1));
                                for (OrganizationServiceClient.OrganizationWithRepositoryInputs organizationWithRepositories : listFromService) {
                                    // If the service returns an id twice, the later organization
                                    // replaces the earlier one, which keeps its original position
                                    // in the LinkedHashMap.
                                    orgMapFromService.put(organizationWithRepositories.id(),
                                            new OrganizationWithDevCenter(organizationWithRepositories.id(),
                                                    organizationWithRepositories.name(),
                                                    organizationWithRepositories.repositories().stream()
                                                            .map(input -> new RepositoryInput(input.getOrigin(), input.getPath(), input.getBranch()))
                                                            .map(input -> {
                                                                // An artifact that has not been stored yet gives
                                                                // null here, and buildRepository receives that null
                                                                // for the input.
                                                                StoredAstArtifact artifactFromStore = astArtifacts.get(input);
                                                                return typedRepositoryBuilder.buildRepository(input, artifactFromStore);
                                                            })
                                                            .collect(toCollection(LinkedHashSet::new)),
                                                    organizationWithRepositories.parentId(),
                                                    organizationWithRepositories.devCenter()));
                                }
                                return orgMapFromService;
                            }))
                    // Falls back to looking up the organizations of each known repository
                    .switchIfEmpty(fetchAllDescribedRepositoryOrganizations()
                            .map(map -> {
                                Map<String, OrganizationWithDevCenter> organizationsById = new LinkedHashMap<>();
                                for (Map.Entry<String, Collection<Repository>> entry : map.entrySet()) {
                                    // Organizations built by the fallback use the id as their name
                                    // and have no parent and no dev center, so they form a flat
                                    // list in the tree.
                                    organizationsById.put(entry.getKey(), new OrganizationWithDevCenter(entry.getKey(), entry.getKey(), entry.getValue(), null, null));
                                }
                                return organizationsById;
                            }))
                    .doOnNext(map -> {
                        // Memory is updated before persisting. If saveAll throws, readers already
                        // see the new data, and the error still propagates to the caller or to
                        // onErrorContinue.
                        updateInMemoryOrganizationData(map);
                        organizationRepository.saveAll(map);
                    })
                    .transform(recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.update.repository.map")))
                    .subscribeOn(REPOSITORY_SYNC).then();
        }

        private Mono<Map<String, Collection<Repository>>> fetchAllDescribedRepositoryOrganizations() {
            // Repositories are sent in batches of 100, and delayElements spaces them about 100 ms
            // apart. For example, 250 repositories become batches of 100, 100 and 50, emitted at
            // roughly 100, 200 and 300 ms. flatMap lets batch requests overlap.
            return Mono.fromCallable(repositoryFinder::list)
                    .flatMapMany(Flux::fromIterable)
                    .map(typedRepositoryBuilder::toRepository)
                    .buffer(100)
                    .delayElements(Duration.ofMillis(100))
                    .flatMap(client::fetchOrganizationsBatch)
                    .collectList()
                    .map(listFromService -> {
                        // Each organization id maps to the repositories reported for it. A
                        // repository reported under several organizations is added to each of
                        // their lists.
                        Map<String, Collection<Repository>> map = new ConcurrentHashMap<>();
                        for (Map<Repository, List<Organization>> batch : listFromService) {
                            for (Map.Entry<Repository, List<Organization>> orgRepoEntry : batch.entrySet()) {
                                // A repository with no organizations is filed under the
                                // ORPHANED_ORGANIZATION key, so it still appears in the result.
                                if (orgRepoEntry.getValue().isEmpty()) {
                                    // Repositories without an organization are grouped under "Orphaned"
                                    Map<String, List<Repository>> newOrphanedEntry =
                                            Map.of(OrganizationServiceClient.ORPHANED_ORGANIZATION,
                                                    List.of(orgRepoEntry.getKey()));
                                    for (Map.Entry<String, List<Repository>> newOrphanedOrgRepoEntry : newOrphanedEntry.entrySet()) {
                                        // compute creates the list on first use and appends to it
                                        // afterwards. The surrounding loop runs exactly once,
                                        // because the map holds a single entry.
                                        map.compute(
                                                newOrphanedOrgRepoEntry.getKey(),
                                                (ignored, repositoryList) -> {
                                                    if (repositoryList == null) {
                                                        repositoryList = new ArrayList<>();
                                                    }
                                                    repositoryList.add(orgRepoEntry.getKey());
                                                    return repositoryList;
                                                });
                                    }

                                } else {
                                    // Each organization reported for the repository gets that
                                    // repository appended to its list, keyed by its id.
                                    for (Organization organization : orgRepoEntry.getValue()) {
                                        map.compute(
                                                organization.getId(),
                                                (ignored, repositoryList) -> {
                                                    if (repositoryList == null) {
                                                        repositoryList = new ArrayList<>();
                                                    }
                                                    repositoryList.add(orgRepoEntry.getKey());
                                                    return repositoryList;
                                                });
                                    }
                                }

                            }
                        }
                        return map;
                    });
        }

        @Override
        public Flux<Organization> findAll(String email) {
            // Returns nothing until the first sync has built the tree, rather than querying the
            // client.
            if (organizationTree == null) {
                log.debug("Organization tree is not initialized. Skipping organization findAll.");
                return Flux.empty();
            }
            // Each organization the user can access is expanded through the tree. distinct on id
            // makes organizations that appear in several expanded lists emit only once.
            return client.findOrganizationsUserHasAccessTo(email)
                    .flatMapMany(shallowOrgs -> Flux.fromIterable(shallowOrgs)
                            .flatMap(organization -> Flux.fromIterable(organizationTree.findByIdIncludingChildren(organization.id())))
                    )
                    .distinct(ShallowOrganization::id)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> filterById(String email, String id) {
            if (organizationTree == null) {
                log.debug("Organization tree is not initialized. Skipping organization filterById.");
                return Flux.empty();
            }
            // For each accessible organization, a tree is built from only that organization's
            // lookup results, and id is searched within it. The first non-empty match wins. If
            // none matches, mapNotNull drops the null and the result is empty, so the id is
            // returned only when it falls within what the user can access.
            return client.findOrganizationsUserHasAccessTo(email)
                    .mapNotNull(shallowOrgs -> {
                        for (ShallowOrganization organization : shallowOrgs) {
                            List<ShallowOrganization> organizationSubTree = organizationTree.findByIdIncludingChildren(organization.id());
                            List<ShallowOrganization> filteredOrganizations = new OrganizationTree(organizationSubTree).findByIdIncludingChildren(id);
                            if (!filteredOrganizations.isEmpty()) {
                                return filteredOrganizations;
                            }
                        }
                        return null;
                    })
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> hierarchy, String id) {
            // Uses the caller's hierarchy instead of the synced tree, so it works before the first
            // sync. Commit options come from configuration at call time.
            return hierarchy.map(OrganizationService::toShallowOrganization)
                    .collectList()
                    .map(allOrgs -> new OrganizationTree(allOrgs).findByIdIncludingChildren(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);

        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String atUser,
                                                 int offset, int limit,
                                                 Predicate<Repository> recipe) {
            // Organizations not present in the synced map contribute nothing. As in Csv, the
            // predicate runs before de-duplication on origin, path and branch, and paging is
            // applied last.
            return hierarchy
                    .flatMap(organization -> {
                        OrganizationWithDevCenter organizationWithDevCenter = organizationRepositoryMap.get(organization.getId());
                        if (organizationWithDevCenter == null) {
                            return Flux.empty();
                        }
                        return Flux.fromIterable(
                                organizationWithDevCenter.repositories()
                        );
                    })
                    .filter(recipe)
                    .distinct(r -> new RepositoryInput(r.getOrigin(), r.getPath(), r.getBranch()))
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy,
                                               Predicate<Repository> recipe) {
            // Counts every distinct repository that passes the predicate, with no paging. A total
            // above Integer.MAX_VALUE would wrap when narrowed to int.
            return hierarchy
                    .flatMap(organization -> {
                        OrganizationWithDevCenter organizationWithDevCenter = organizationRepositoryMap.get(organization.getId());
                        if (organizationWithDevCenter == null) {
                            return Flux.empty();
                        }
                        return Flux.fromIterable(
                                organizationWithDevCenter.repositories()
                        );
                    })
                    .distinct(r -> new RepositoryInput(r.getOrigin(), r.getPath(), r.getBranch()))
                    .filter(recipe)
                    .count()
                    .map(Long::intValue);
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // Always fetches from the service and never reads the snapshot. It runs on the sync
            // scheduler, and any error, including a failed save, is reported as false instead of
            // being propagated.
            return updateRepositoryMap()
                    .subscribeOn(REPOSITORY_SYNC)
                    .then(Mono.just(true))
                    .onErrorReturn(false);
        }

        @Override
        public Mono<Dashboard> devCenterDashboard(String organizationId) {
            // Returning null from the callable makes the Mono complete empty. That happens when
            // the organization is unknown or has no dev center.
            return Mono.fromCallable(() -> {
                OrganizationWithDevCenter organization = organizationRepositoryMap.get(organizationId);
                if (organization == null || organization.devCenter() == null) {
                    return null;
                }
                // A null security list or null options list becomes an empty list instead of
                // failing. The security card always carries the name "Security".
                return Dashboard.newBuilder()
                        .security(SecurityCard.newBuilder()
                                .name("Security")
                                .measures(
                                        organization.devCenter().getSecurity() == null ? List.of() :
                                                organization.devCenter().getSecurity().stream()
                                                        .map(security -> SecurityMeasure.newBuilder()
                                                                .name(security.getName())
                                                                .recipe(Recipe.newBuilder()
                                                                        .id(security.getRecipeId())
                                                                        .options(security.getOptions() == null ? List.of() :
                                                                                security.getOptions().stream()
                                                                                        .map(o -> io.moderne.dx.types.Option.newBuilder().name(o.getName()).value(o.getValue()).build())
                                                                                .toList()
                                                                        )
                                                                        .build())
                                                                .build())
                                                        .toList()
                                )
                                .build()
                        )
                        .upgradesAndMigrations(
                                organization.devCenter().getUpgradesAndMigrations() == null ? List.of() :
                                        organization.devCenter().getUpgradesAndMigrations().stream()
                                                .map(upgradesAndMigrations -> UpgradesAndMigrationsCard.newBuilder()
                                                        .title(upgradesAndMigrations.getTitle())
                                                        .measures(upgradesAndMigrations.getMeasures().stream()
                                                                .map(measure -> io.moderne.dx.types.Measure.newBuilder()
                                                                        .name(measure.getName())
                                                                        .recipe(
                                                                                Recipe.newBuilder()
                                                                                        .id(measure.getRecipe().getRecipeId())
                                                                                        .options(measure.getRecipe().getOptions() == null ? List.of() :
                                                                                                measure.getRecipe().getOptions().stream()
                                                                                                        .map(o -> io.moderne.dx.types.Option.newBuilder().name(o.getName()).value(o.getValue()).build())
                                                                                                        .toList()
                                                                                        )
                                                                                        .build())
                                                                        .build())
                                                                .toList()
                                                        )
                                                        .build())
                                                .toList()
                        )
                        .build();
            });
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            // Configuration is read on each subscription, and any error reading it yields an empty
            // sequence instead of an error.
            return Flux.defer(() -> Flux.fromIterable(this.configuration.getOrganization().getDefaultCommitOptions()))
                    .onErrorResume(it -> Flux.empty());
        }

        /**
         * Reads the configured defaults on every call, so organizations without their own commit
         * options pick up the current configuration.
         */
        private Organization toOrganization(ShallowOrganization shallowOrganization) {
            return OrganizationService.toOrganization(
                    shallowOrganization, configuration.getOrganization().getDefaultCommitOptions());
        }

        private void updateInMemoryOrganizationData(Map<String, OrganizationWithDevCenter> updatedOrganizationRepositoryMap) {
            // The map is fully updated before the tree is rebuilt, so parent lookups in
            // toShallowOrganization resolve against the new entries.
            this.organizationRepositoryMap.putAll(updatedOrganizationRepositoryMap);
            // Removes organizations that the update no longer contains, after the new entries are
            // in place.
            this.organizationRepositoryMap.keySet().retainAll(updatedOrganizationRepositoryMap.keySet());
            // Assigning the tree last publishes it through the volatile field only once it is
            // complete.
            this.organizationTree = new OrganizationTree(
                    organizationRepositoryMap.values()
                            .stream().map(this::toShallowOrganization)
                            .collect(toList())
            );
        }

        /*
         * Builds the organization with its parent chain, without repositories.
         */
        private @Nullable ShallowOrganization toShallowOrganization(@Nullable OrganizationWithDevCenter organization) {
            // commitOptions is always null here, so the static toOrganization supplies the
            // configured defaults. A parentId that is missing from the map gives a null parent.
            if (organization == null) {
                return null;
            }
            return new ShallowOrganization(
                    organization.id(),
                    organization.name(),
                    null,
                    organization.parentId() == null ? null : toShallowOrganization(organizationRepositoryMap.get(organization.parentId()))
            );
        }
    }

    /**
     * Holds an organization's repositories with its optional parent id and dev center. It is the
     * value type of Connected's map and is passed to updateInMemoryOrganizationData and saveAll.
     */
    record OrganizationWithDevCenter(String id, String name, Collection<Repository> repositories,
                                     @Nullable String parentId, @Nullable DevCenter devCenter) {
    }

    /**
     * Recurses through getParent, so the result mirrors the full parent chain and keeps each
     * level's commit options, even when they are null.
     */
    private static ShallowOrganization toShallowOrganization(Organization organization) {
        return new ShallowOrganization(
                organization.getId(),
                organization.getName(),
                organization.getCommitOptions(),
                organization.getParent() == null ? null : toShallowOrganization(organization.getParent())
        );
    }

    /**
     * Applies the defaults wherever commitOptions is null, at every level of the parent chain. An
     * organization's own options, even an empty list, are kept as given.
     */
    private static Organization toOrganization(ShallowOrganization shallowOrganization, List<CommitOption> defaultCommitOptions) {
        return Organization.newBuilder()
                .id(shallowOrganization.id())
                .name(shallowOrganization.name())
                .commitOptions(shallowOrganization.commitOptions() == null ? defaultCommitOptions : shallowOrganization.commitOptions())
                ._parent(shallowOrganization.parent() == null ? null : toOrganization(shallowOrganization.parent(), defaultCommitOptions))
                .build();
    }
}
