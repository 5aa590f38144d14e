/*
 * Enumerates the four CRUD kinds of action: create, read, update, delete.
 */
package io.moderne.dx.auditlog;

public enum ActionType {
    Create, Read, Update, Delete
}
