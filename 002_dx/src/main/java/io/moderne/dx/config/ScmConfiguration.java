package io.moderne.dx.config;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScmConfiguration {

    public enum Type {
        GITHUB,
        GITLAB,
        BITBUCKET,
        BITBUCKET_CLOUD,
    }

    /**
     * Only non-blankness is checked here, not whether the string parses as a URL.
     */
    @NotBlank
    private String url;

    @NotNull
    private Type type;
}
