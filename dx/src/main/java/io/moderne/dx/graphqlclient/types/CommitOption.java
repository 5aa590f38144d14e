/*
 * Lists five commit option values, declared in this order.
 */
package io.moderne.dx.graphqlclient.types;

public enum CommitOption {
  Direct,

  Branch,

  Fork,

  PullRequest,

  ForkAndPullRequest
}
