package io.moderne.dx.types;

/**
 * What searchRecipes sorts on. DEFAULT keeps the search's own order.
 */
public enum RecipeSortKey {
    DEFAULT,
    NAME,
    TOTAL_RECIPES
}
