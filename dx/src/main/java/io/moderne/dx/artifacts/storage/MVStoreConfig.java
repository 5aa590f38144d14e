/*
 * Resolves the storage location from the configuration and exposes three named key-value store
 * beans that share that location, or that all stay in memory when storage is off.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.dx.config.DxConfiguration;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
class MVStoreConfig {
    private final Path storePath;

    @SneakyThrows
    public MVStoreConfig(DxConfiguration configuration) {
        // Storage is off only when its section is absent or enabled is explicitly false; a null
        // enabled flag counts as on.
        if (configuration.getStorage() == null || configuration.getStorage().getEnabled() == Boolean.FALSE) {
            log.debug("[Config] Storage is disabled. Using in-memory MVStore.");
            this.storePath = null;
        } else {
            if (configuration.getStorage().getPath() != null) {
                this.storePath = Path.of(configuration.getStorage().getPath());
            } else {
                // Without a configured path, the stores go under a storage folder in the
                // configuration root. The folder is created in the constructor, before the bean
                // methods hand the path to any store, and SneakyThrows lets an IOException escape
                // unchecked.
                this.storePath = ConfigurationDirectory.getRootDir().resolve("storage");
            }
            log.debug("[Config] Storage is enabled. Using MVStore at {}", this.storePath);
            Files.createDirectories(this.storePath);
        }
    }

    @Bean
    public KeyValueStore<URI, Instant> latestLstStore() {
        return KeyValueStore.create(storePath, "latest-lst", URI.class, Instant.class);
    }

    @Bean
    public KeyValueStore<RepositoryInput, RepositoryBuild> repositoryBuildStore() {
        return KeyValueStore.create(storePath, "repository-builds", RepositoryInput.class, RepositoryBuild.class);
    }

    @Bean
    public KeyValueStore<String, OrganizationRepository.Snapshot> organizationStore() {
        return KeyValueStore.create(storePath, "organizations", String.class, OrganizationRepository.Snapshot.class);
    }
}
