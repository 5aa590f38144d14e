package io.moderne.dx.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StorageConfig {
    /**
     * Keeps the synced builds and organizations on disk when true.
     */
    @Nullable
    private Boolean enabled;

    /**
     * The folder of the store files; defaults to "storage" under the configuration folder.
     */
    @Nullable
    private String path;
}
