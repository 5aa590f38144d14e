package io.moderne.cli.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folder that holds the data kept between runs, such as the recipe catalog.
 */
public final class ConfigurationDirectory {
    private static Path rootDir = Paths.get(System.getProperty("user.home"), ".moderne", "dx");

    private ConfigurationDirectory() {
    }

    public static void setRootDir(Path rootDir) {
        ConfigurationDirectory.rootDir = rootDir;
    }

    public static Path getRootDir() {
        return rootDir;
    }
}
