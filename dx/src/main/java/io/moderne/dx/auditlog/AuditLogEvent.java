package io.moderne.dx.auditlog;

import java.time.OffsetDateTime;

import lombok.Value;

/**
 * The data of a single audit log event.
 */
@Value
public class AuditLogEvent {
    String userId;
    String target;

    String action;

    AuditAction actionType;

    String description;

    OffsetDateTime timestamp;

    /**
     * Brief outcome of the action.
     */
    String outcome;

}
