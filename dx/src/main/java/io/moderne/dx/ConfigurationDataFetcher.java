/*
 * Exposes license and SCM configuration data as audited GraphQL queries. The license query checks
 * the configured license key and, when it is valid, hands out a lease key lasting three days. The
 * SCM query converts each configured ScmConfiguration into the GraphQL configuration type that
 * matches its SCM kind. Both wrap their work in AuditLog calls keyed by the caller's email header,
 * which defaults to dev@null when absent.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;

import io.moderne.cli.crypto.license.LeaseKeyGenerator;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.auditlog.AuditAction;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.ScmConfiguration;
import io.moderne.dx.types.AzureDevOpsConfiguration;
import io.moderne.dx.types.BitbucketCloudConfiguration;
import io.moderne.dx.types.BitbucketConfiguration;
import io.moderne.dx.types.GitLabConfiguration;
import io.moderne.dx.types.GithubConfiguration;
import io.moderne.dx.types.License;
import io.moderne.dx.types.ToolConfiguration;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class ConfigurationDataFetcher {
    private static final Duration LEASE_DURATION = Duration.ofDays(3);

    private final AuditLog auditLog;
    private final DxConfiguration dxConfiguration;
    /**
     * Created inline rather than injected; Lombok's generated constructor covers only final fields
     * without an initializer, so it takes just the audit log and the configuration.
     */
    private final LicenseVerifier licenseVerifier = new LicenseVerifier();

    @DgsQuery
    public Mono<License> license(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // Verification and lease generation run inside fromCallable, so they happen only when the
        // audited Mono is subscribed.
        return auditLog.auditWith(authEmail, "license.key", "get.license", AuditAction.Read,  "Get Moderne DX license information.", logArguments -> Mono.fromCallable(() -> {
            String licenseKey = dxConfiguration.getLicenseKey();
            if (licenseVerifier.verify(licenseKey).isValid()) {
                String headerToken = LeaseKeyGenerator.generateLeaseKey(LEASE_DURATION, licenseKey);
                return new License(headerToken);
            }
            // An invalid license key yields a License with a null token rather than an error.
            return new License(null);
        }));
    }

    @DgsQuery
    public Flux<ToolConfiguration> scmConfigurations(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // getScm() is read when the method is called, while each entry is converted only as the
        // Flux is consumed.
        return auditLog.auditEach(authEmail, "configuration", "get.scm.configuration", AuditAction.Read,  "Get Moderne DX SCM configuration information.",
                Flux.fromStream(dxConfiguration.getScm().stream().map(this::toToolConfiguration)));
    }

    private ToolConfiguration toToolConfiguration(ScmConfiguration scmConfiguration) {
        // The base URL string becomes the resourceId, and the alternate URLs keep their order as
        // strings.
        String resourceId = scmConfiguration.getBaseUrl().toString();
        List<String> alternateUrls = scmConfiguration.getAlternateUrls().stream().map(URI::toString).toList();
        ToolConfiguration configuration;

        switch (scmConfiguration.getType()) {
            case GitHub:
                configuration = GithubConfiguration.newBuilder()
                        .resourceId(resourceId)
                        .alternateUrls(alternateUrls)
                        .build();
                break;
            case GitLab:
                configuration = GitLabConfiguration.newBuilder()
                        .resourceId(resourceId)
                        .alternateUrls(alternateUrls)
                        .build();
                break;
            case Bitbucket:
                configuration = BitbucketConfiguration.newBuilder()
                        .resourceId(resourceId)
                        .alternateUrls(alternateUrls)
                        .build();
                break;
            case BitbucketCloud:
                configuration = BitbucketCloudConfiguration.newBuilder()
                        .resourceId(resourceId)
                        .alternateUrls(alternateUrls)
                        .build();
                break;
            case AzureDevOps:
                configuration = AzureDevOpsConfiguration.newBuilder()
                        .resourceId(resourceId)
                        .alternateUrls(alternateUrls)
                        .build();
                break;
            // An Unknown type has no matching GraphQL configuration type and fails the query.
            case Unknown:
                throw new IllegalStateException("Cannot create tool configuration for unknown SCM: " + scmConfiguration.getBaseUrl());
            // Reached only for an enum constant not listed above, matching what Java throws when
            // an exhaustive enum switch meets a new constant.
            default:
                throw new IncompatibleClassChangeError();
        }
        return configuration;
    }
}
