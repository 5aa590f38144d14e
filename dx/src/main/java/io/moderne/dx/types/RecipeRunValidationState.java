package io.moderne.dx.types;

/**
 * Declaration order fixes ordinal() and compareTo results; reordering constants changes both.
 */
public enum RecipeRunValidationState {
    QUEUED,
    ORPHANED,

    PENDING,
    /** Validation completed with no errors */
    PASS,
    /** Validation completed with errors */
    FAIL,
    /** Validation was errored */
    ERROR,
    /** Validation was canceled */
    CANCELED,
}
