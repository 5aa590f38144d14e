/*
 * Holds one Maven repository's settings as a Lombok data bean and fills in defaults when they are
 * read. An unset local repository path or an unset flag falls back to a fixed value, and the URL
 * is also offered as a URI.
 */
package io.moderne.dx.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MavenConfiguration implements ArtifactRepository {
    URL url;

    // The fields marked transient are secrets
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;
    @ToString.Exclude
    transient @Nullable String bearerToken;

    @Nullable
    String localRepository;
    boolean valid;
    boolean skipSsl;
    boolean skipValidateConnectivity;

    @Nullable
    Boolean releases;
    @Nullable
    Boolean snapshots;
    @Nullable
    Boolean astSource;
    @Nullable
    Boolean recipeSource;
    /**
     * An unset path resolves to .moderne-maven under the user's home directory; a set one is used
     * as given.
     */
    public Path getLocalRepository() {
        return localRepository == null ? Paths.get(System.getProperty("user.home")).resolve(".moderne-maven") : Paths.get(localRepository);
    }

    /**
     * A null flag reads as true, so only an explicit false turns releases off; the same rule
     * covers the three flags below.
     */
    public Boolean getReleases() {
        return releases == null || releases;
    }

    public Boolean getSnapshots() {
        return snapshots == null || snapshots;
    }

    public boolean isAstSource() {
        return astSource == null || astSource;
    }

    @Override
    public boolean isRecipeSource() {
        return recipeSource == null || recipeSource;
    }

    @Override
    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
