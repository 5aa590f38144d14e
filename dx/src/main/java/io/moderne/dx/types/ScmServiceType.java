package io.moderne.dx.types;

/**
 * The supported source control management service types.
 */
public enum ScmServiceType {

    /**
     * The names mirror the Repository subtype names without the "Repository" suffix. Unknown has
     * no matching subtype.
     */
    GitHub,
    GitLab,
    Bitbucket,
    BitbucketCloud,
    AzureDevOps,
    Unknown

}
