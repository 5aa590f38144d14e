/*
 * Pairs a recipe's name with the result of deploying it.
 */
package io.moderne.dx.recipe;

import io.moderne.dx.types.RecipeDeploymentResult;

record RecipeDeploymentOutcome(String recipeName, RecipeDeploymentResult deploymentResult) {
}
