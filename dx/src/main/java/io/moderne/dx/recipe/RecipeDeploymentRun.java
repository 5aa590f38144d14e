package io.moderne.dx.recipe;

import io.moderne.dx.types.RecipeDeploymentResult;

/**
 * Represents a completed recipe deployment
 *
 * @param requestedVersion the requested version for the recipe Artifact that is being deployed (not the resolved version)
 * @param result           the recipe deployment result
 */
record RecipeDeploymentRun(String requestedVersion, RecipeDeploymentResult result) {
}
