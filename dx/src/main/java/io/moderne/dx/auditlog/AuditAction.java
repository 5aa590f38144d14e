package io.moderne.dx.auditlog;

public enum AuditAction {
    Create, Read, Update, Delete;

    public static AuditAction[] allValues() {
        return AuditAction.values();
    }

    /**
     * @param name The name of the AuditAction to return.
     * @return The AuditAction with the given name.
     */
    public static AuditAction fromName(String name) {
        // Case-sensitive. Unknown names throw IllegalArgumentException, and null throws
        // NullPointerException.
        return AuditAction.valueOf(name);
    }
}
