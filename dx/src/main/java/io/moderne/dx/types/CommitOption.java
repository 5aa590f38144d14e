/*
 * Defines six commit option constants, declared from Direct through to None.
 */
package io.moderne.dx.types;

@SuppressWarnings("unused")
public enum CommitOption {
    Direct,
Branch,
Fork,
PullRequest,
ForkAndPullRequest,
None
}
