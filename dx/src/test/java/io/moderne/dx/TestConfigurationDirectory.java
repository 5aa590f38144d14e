package io.moderne.dx;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Keeps the service's configuration folder, as Application.main sets it, in a fresh temporary
 * folder for the tests of one run.
 */
public abstract class TestConfigurationDirectory {
    static {
        try {
            ConfigurationDirectory.setRootDir(Files.createTempDirectory("dx-test"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
