package io.moderne.dx.types;

/**
 * The progress of a recipe deployment, from queued to finished or failed.
 */
public enum RecipeDeploymentState {
    QUEUED,
    LOADING,
    FINISHED,
    ERROR
}
