package io.moderne.dx.artifacts.storage;

import io.moderne.dx.organization.OrganizationService.OrganizationWithDevCenter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The last organization snapshot taken from the organization service, kept in the key-value
 * store so that it can be loaded at the next start.
 */
@Component
public class OrganizationRepository {
    private static final String SNAPSHOT = "organizations";

    private final KeyValueStore<String, Snapshot> organizationStore;

    OrganizationRepository(KeyValueStore<String, Snapshot> organizationStore) {
        this.organizationStore = organizationStore;
    }

    public int count() {
        return loadAll().size();
    }

    public Map<String, OrganizationWithDevCenter> loadAll() {
        return organizationStore.get(SNAPSHOT, new Snapshot(new LinkedHashMap<>())).organizations();
    }

    public void saveAll(Map<String, OrganizationWithDevCenter> organizations) {
        organizationStore.put(SNAPSHOT, new Snapshot(organizations));
    }

    record Snapshot(Map<String, OrganizationWithDevCenter> organizations) {
    }
}
