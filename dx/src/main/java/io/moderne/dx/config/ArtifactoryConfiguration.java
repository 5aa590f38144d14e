package io.moderne.dx.config;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotEmpty;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ArtifactoryConfiguration implements ArtifactRepository {
    /**
     * The URL to the Artifactory.
     */
    URL url;

    // Credentials are transient and kept out of equals, hashCode and toString.
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;

    @ToString.Exclude
    transient @Nullable String bearerToken;

    /**
     * Filters that are joined into an Artifactory Query Language query.
     */
    @NotEmpty(message = "Artifactory query must be provided. See https://docs.vendor.example/administrator-documentation/dx/how-to-guides/configure-dx-with-artifactory-access")
    List<String> astQueryFilters;

    boolean valid;
    boolean skipSsl;
    boolean skipValidateConnectivity;
    @Nullable Boolean recipeSource;

    /**
     * ASTs are sourced from this repository only when query filters are configured.
     */
    public boolean isAstSource() {
        // An empty list still counts as a source; @NotEmpty rejects it only when validation runs.
        return astQueryFilters != null;
    }

    @Override
    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isRecipeSource() {
        // An unset value counts as true, so repositories are recipe sources unless explicitly
        // disabled.
        return recipeSource == null || recipeSource;
    }

    /**
     * Construct an AQL query for items modified after the given time.
     */
    public String getAqlQuery(ZonedDateTime newestAst) {
        // With assertions disabled, a null list makes String.join throw NullPointerException
        // instead.
        assert astQueryFilters != null;
        // Each filter must be a JSON key/value fragment, since filters are comma-joined ahead of
        // the appended "modified" clause.
        return "items.find({" + String.join(",", astQueryFilters) +
               ",\"modified\":{\"$gt\":\"" + newestAst.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "\"}}).include(\"name\",\"repo\",\"path\",\"modified\")";
    }

    @AssertTrue(message = "Only 1 authentication scheme is allowed. Configure either basic or bearer authentication.")
    public boolean hasAtMostOneAuthConfiguration() {
        // Fails only when username, password and bearer token are all non-blank, so basic plus
        // bearer is rejected, while a bearer token with just a username or just a password still
        // passes.
        return StringUtils.isBlank(username) || StringUtils.isBlank(password) || StringUtils.isBlank(bearerToken);
    }
}
