/*
 * Unchecked exception made from a message or a cause; throwing it needs no declaration.
 */
package io.moderne.dx.auditlog;

public class LoggingFailedException extends RuntimeException {
    public LoggingFailedException(String message) {
        super(message);
    }

    public LoggingFailedException(Throwable t) {
        super(t);
    }
}
