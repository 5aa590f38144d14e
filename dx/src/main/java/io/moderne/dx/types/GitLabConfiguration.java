/*
 * Carries a resource id and a list of alternate URL strings as a ToolConfiguration, overriding all
 * four interface accessors. Instances come from setters, the two-argument constructor or the
 * fluent Builder. equals and hashCode compare both fields. GithubConfiguration has the same two
 * fields, but equals checks the exact class, so it never equals a GitLabConfiguration.
 */
package io.moderne.dx.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Objects;

/**
 * With Id.NONE, Jackson writes and reads this class with no type id property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@SuppressWarnings("unused")
public class GitLabConfiguration implements ToolConfiguration {
    private String resourceId;
    /**
     * Held by reference as passed in; null and an empty list are distinct, and element order
     * matters for equality.
     */
    private List<String> alternateUrls;

    public GitLabConfiguration() {
    }

    public GitLabConfiguration(String resourceId, List<String> alternateUrls) {
        this.resourceId = resourceId;
        this.alternateUrls = alternateUrls;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this configuration too.
     */
    @Override
    public List<String> getAlternateUrls() {
        return alternateUrls;
    }

    @Override
    public void setAlternateUrls(List<String> alternateUrls) {
        this.alternateUrls = alternateUrls;
    }

    @Override
    public String toString() {
        // The backslash line join leaves no trailing newline, e.g.
        // GitLabConfiguration{resourceId='null',alternateUrls='[]'} for an empty list.
        return """
                GitLabConfiguration{resourceId='%s',alternateUrls='%s'}\
                """
                .formatted(resourceId, alternateUrls);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GitLabConfiguration gitLabConfiguration = (GitLabConfiguration) o;
        return
                Objects.equals(resourceId, gitLabConfiguration.resourceId) && Objects.equals(alternateUrls, gitLabConfiguration.alternateUrls);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, alternateUrls);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String resourceId;

        private List<String> alternateUrls;

        public GitLabConfiguration build() {
            GitLabConfiguration value = new GitLabConfiguration();
            value.resourceId = this.resourceId;
            value.alternateUrls = this.alternateUrls;
            // The built value shares the builder's list; both fields stay null if never set.
            return value;
        }

        public Builder resourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder alternateUrls(List<String> alternateUrls) {
            this.alternateUrls = alternateUrls;
            return this;
        }
    }
}
