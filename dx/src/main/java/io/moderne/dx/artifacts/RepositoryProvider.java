/*
 * Contract for anything that can supply a collection of repositories.
 */
package io.moderne.dx.artifacts;

import io.moderne.dx.types.Repository;

import java.util.Collection;

public interface RepositoryProvider {

    Collection<Repository> getRepositories();
}
