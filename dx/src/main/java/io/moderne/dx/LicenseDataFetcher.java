/*
 * Answers a GraphQL license query by passing AuditLog.auditWith a function that builds the License
 * from the configured key, labelled with the caller's email header, resource and action names and
 * a description.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;

import io.moderne.dx.auditlog.AuditAction;
import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.License;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class LicenseDataFetcher {
    private final AuditLog auditLog;
    private final DxConfiguration config;

    @DgsQuery
    public Mono<License> license(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue
            = "dev@null") String email) {
        // Mono.fromCallable defers reading the key until subscription; a missing email header
        // arrives as dev@null.
        return auditLog.auditWith(email, "license.key", "get.license", AuditAction.Read, "Get Moderne DX license information.", ctx ->
                Mono.fromCallable(() -> new License(config.getLicenseKey())));
    }
}
