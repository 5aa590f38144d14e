/*
 * Declares the origin, path and branch accessors that every repository subtype shares, and tells
 * Jackson which concrete class to build when reading a repository from JSON.
 */
package io.moderne.dx.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson reads the "__typename" property and matches its exact string to one of these six names;
 * by default an unlisted name makes deserialization fail rather than fall back to a type.
 */
@JsonTypeInfo(
    use= JsonTypeInfo.Id.NAME,
    include=JsonTypeInfo.As.PROPERTY,
    property="__typename")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value=OrphanedRepository.class, name="OrphanedRepository"),
    @JsonSubTypes.Type(value=GitHubRepository.class, name="GitHubRepository"),
    @JsonSubTypes.Type(value=GitLabRepository.class, name="GitLabRepository"),
    @JsonSubTypes.Type(value=BitbucketRepository.class, name="BitbucketRepository"),
    @JsonSubTypes.Type(value=BitbucketCloudRepository.class, name="BitbucketCloudRepository"),
    @JsonSubTypes.Type(value=AzureDevOpsRepository.class, name="AzureDevOpsRepository")
  }
)
public interface Repository {

    String getOrigin();

    void setOrigin(String origin);

    String getPath();

    void setPath(String path);

    String getBranch();

    void setBranch(String branch);
}
