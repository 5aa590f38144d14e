/*
 * Answers the accessTokens GraphQL query by checking the Authorization header against the
 * configured tokens, inside auditLog.auditWith with the caller's email, the token.validation label
 * and the Read action. Mono.fromCallable defers the check until subscription and turns a thrown
 * exception into an error signal. A missing header gives an empty list, and a matching token gives
 * one AccessToken with id token, created at the current time. Any other value fails the query as a
 * bad request.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.exceptions.DgsBadRequestException;

import io.moderne.dx.auditlog.AuditAction;
import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.AccessToken;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Mono;

@DgsComponent
@SuppressWarnings("unused")
@AllArgsConstructor
public class TokenValidationDataFetcher {
    private final AuditLog auditLog;
    private final DxConfiguration config;

    /**
     * Without the email header, the audit entry is made for dev@null.
     */
    @DgsQuery
    public Mono<List<AccessToken>> accessTokens(
        @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email,
        @RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) @Nullable String token
    ) {
        return auditLog.auditWith(
                email,
                "token",
                "token.validation",
                AuditAction.Read,
                "Verify if a token is configured.",
                args -> Mono.fromCallable(() -> {
                    if (token == null) {
                        return List.of();
                    }
                    // Every "Bearer" substring is removed and the rest trimmed, so "Bearer abc" is
                    // looked up as "abc" by exact membership in the configured tokens.
                    if (config.getToken().contains(token.replace("Bearer", "").trim())) {
                        return List.of(AccessToken
                                .newBuilder()
                                .id("token")
                                .created(OffsetDateTime.now())
                                .build()
                        );
                    }
                    throw new DgsBadRequestException("Invalid token provided.");
                })
        );
    }

}
