package io.moderne.dx.config;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.openrewrite.GitRemote;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScmConfiguration {

    /**
     * Only presence is checked here, not whether the server answers.
     */
    @NotNull
    private URI baseUrl;

    @NotNull
    private GitRemote.Service type;

    /**
     * Other URLs under which the same server is reached.
     */
    private List<URI> alternateUrls = new ArrayList<>();
}
