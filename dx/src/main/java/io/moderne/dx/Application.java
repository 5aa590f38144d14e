/*
 * Boots the Spring application for the dx service and wires its shared beans. main fixes the
 * configuration root under the user's home and installs a Reactor hook. It then builds default
 * properties from built-in values plus an optional local properties file, checks any license key
 * found there, and starts Spring. The bean methods read the bound DxConfiguration to pick an
 * organization service variant and to register SCM remotes for Git remote parsing, next to a
 * shared JSON mapper, an empty picocli command spec and a recipe marketplace.
 */
package io.moderne.dx;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.artifacts.AstArtifactStore;
import io.moderne.dx.artifacts.storage.OrganizationRepository;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.ScmConfiguration;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.organization.OrganizationStructureService;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.openrewrite.GitRemote;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.web.reactive.function.client.WebClient;

import picocli.CommandLine;

import reactor.core.publisher.Hooks;

@SpringBootApplication(
        exclude = {
                RedisAutoConfiguration.class,
                RedisRepositoriesAutoConfiguration.class
        }
)
@EnableConfigurationProperties(DxConfiguration.class)
@Slf4j
public class Application {

    public static void main(String[] args) {

        // Set before the application context is built, so the root is already in place for beans
        // created during startup.
        ConfigurationDirectory.setRootDir(Paths.get(System.getProperty("user.home"), ".moderne", "dx"));

        // Errors that Reactor drops, because they are signalled after a sequence has terminated or
        // been cancelled, are logged at debug level instead of going through Reactor's default
        // handling.
        Hooks.onErrorDropped(e -> log.debug("Uncaught error", e));

        SpringApplication application = new SpringApplication(Application.class);

        // Default properties have the lowest precedence in Spring Boot, so application properties,
        // environment variables and command-line arguments still override every value put here.
        Map<String, Object> defaultProperties = new HashMap<>();
        defaultProperties.put("management.endpoints.web.exposure.include", "health,prometheus");

        defaultProperties.put("spring.graphql.schema.inspection.enabled", "false");

        Properties localProperties = new Properties();
        // Looks for dx/local.properties relative to the working directory first and falls back to
        // local.properties there, so running from either the repository root or the module
        // directory finds it.
        Path localPropertiesPath = Path.of("dx/local.properties");
        if (Files.notExists(localPropertiesPath)) {
            localPropertiesPath = Path.of("local.properties");
        }
        // A missing or unreadable file raises an IOException that is swallowed, leaving only the
        // built-in defaults; entries that are read replace built-in defaults with the same key.
        try (FileInputStream inputStream = new FileInputStream(localPropertiesPath.toFile())) {
            localProperties.load(inputStream);
            for (Map.Entry<Object, Object> entry : localProperties.entrySet()) {
                defaultProperties.put(entry.getKey().toString(), entry.getValue());
            }
        } catch (IOException ignored) {
        }

        // Runs after the local file is merged, so only a moderne.dx.licenseKey supplied through
        // local.properties is checked here; keys from other property sources are not seen.
        verifyLicense(defaultProperties);

        application.setDefaultProperties(defaultProperties);
        application.run(args);
    }

    @Bean
    CommandLine.Model.CommandSpec spec() {
        return CommandLine.Model.CommandSpec.create();
    }

    @Bean
    OrganizationService organizationService(DxConfiguration dxConfiguration,
                                            AstArtifactStore repositoryFinder,
                                            TypedRepositoryBuilder typedRepositoryBuilder,
                                            OrganizationStructureService organizationStructureService,
                                            WebClient.Builder webClientBuilder,
                                            OrganizationRepository organizationRepository) {
        // The variant comes from the organization section: url gives Connected and reposCsv gives
        // Csv. Setting both, or neither, fails startup, and having no section at all gives
        // Disconnected.
        if (dxConfiguration.getOrganization() != null) {
            if (dxConfiguration.getOrganization().getUrl() != null &&
                dxConfiguration.getOrganization().getReposCsv() != null) {
                throw new IllegalStateException("moderne.dx.organization.url and " +
                                                "moderne.dx.organization.reposCsv are mutually exclusive");
            }
            if (dxConfiguration.getOrganization().getUrl() != null) {
                return new OrganizationService.Connected(dxConfiguration, typedRepositoryBuilder,
                        repositoryFinder, webClientBuilder, organizationRepository);
            } else if (dxConfiguration.getOrganization().getReposCsv() != null) {
                return new OrganizationService.Csv(dxConfiguration, organizationStructureService);
            }

            throw new IllegalStateException("moderne.dx.organization.url or moderne.dx.organization.reposCsv must be set");
        }
        return new OrganizationService.Disconnected(typedRepositoryBuilder, repositoryFinder);
    }

    @Bean
    @Primary
    ObjectMapper defaultObjectMapper() {
        // Marked primary, so it wins wherever an unqualified ObjectMapper is injected. Unknown
        // JSON properties are ignored, null fields are left out of output, and an empty string is
        // read as null for object-typed values.
        return JsonMapper.builder()
                .build()
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
    }

    @Bean
    RecipeMarketplace recipeMarketplace() {
        return new RecipeMarketplace();
    }

    @Bean
    GitRemote.Parser gitRemoteParser(DxConfiguration configuration) {
        GitRemote.Parser parser = new GitRemote.Parser();
        // With no scm entries the parser is returned without extra remotes; otherwise each entry
        // registers its base URL and alternate URLs under its SCM type.
        if (configuration.getScm() != null) {
            for (ScmConfiguration scmConfig : configuration.getScm()) {
                parser.registerRemote(scmConfig.getType(), scmConfig.getBaseUrl(), scmConfig.getAlternateUrls());
            }
        }
        return parser;
    }

    private static void verifyLicense(Map<String, Object> defaultProperties) {
        // An invalid key only logs a warning and startup continues; values loaded from a
        // Properties file are strings, so the cast holds.
        if (defaultProperties.containsKey("moderne.dx.licenseKey") &&
            !new LicenseVerifier().verify((String) defaultProperties.get("moderne.dx.licenseKey")).isValid()) {
            log.warn("moderne.dx.licenseKey is invalid");
        }
    }
}
