package io.moderne.dx.recipe;

import io.moderne.dx.types.RecipeDeploymentResult;

/**
 * Pairs a requested version with a recipe deployment result
 *
 * @param requestedVersion the requested version
 * @param result           the recipe deployment result
 */
record RequestedVersionResult(String requestedVersion, RecipeDeploymentResult result) {
}
