/*
 * Unchecked exception built from either a message or a wrapped cause.
 */
package io.moderne.dx.auditlog;

public class AuditLogException extends RuntimeException {
    public AuditLogException(String message) {
        super(message);
    }

    public AuditLogException(Throwable t) {
        super(t);
    }
}
