/*
 * Declares the resource id and alternate URL list accessors that every tool configuration subtype
 * shares, and tells Jackson which of five concrete classes to build from JSON. The concrete class
 * is chosen from the "__typename" property, in the same way as in Repository.
 */
package io.moderne.dx.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * The name in "__typename" must match one of these five strings exactly, case included; by default
 * any other name makes deserialization fail.
 */
@JsonTypeInfo(
    use= JsonTypeInfo.Id.NAME,
    include=JsonTypeInfo.As.PROPERTY,
    property="__typename")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value=GithubConfiguration.class, name="GithubConfiguration"),
    @JsonSubTypes.Type(value=GitLabConfiguration.class, name="GitLabConfiguration"),
    @JsonSubTypes.Type(value=BitbucketConfiguration.class, name="BitbucketConfiguration"),
    @JsonSubTypes.Type(value=BitbucketCloudConfiguration.class, name="BitbucketCloudConfiguration"),
    @JsonSubTypes.Type(value=AzureDevOpsConfiguration.class, name="AzureDevOpsConfiguration"),
}

)
public interface ToolConfiguration {

    String getResourceId();

    void setResourceId(String resourceId);

    List<String> getAlternateUrls();

    void setAlternateUrls(List<String> alternateUrls);

}
