/*
 * Carries a single boxed flag, useOnlyConfigured, which may be null.
 */
package io.moderne.dx.config;

public record RecipeConfig(Boolean useOnlyConfigured) {}
