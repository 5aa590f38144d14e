package io.moderne.dx.artifacts;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes LST jars as a build plugin publishes them, for the stand-in repository server to serve.
 */
public final class LstJars {
    private LstJars() {
    }

    /**
     * A jar holding scm.properties with the given lines (none: a jar without scm.properties),
     * last modified at the given time.
     */
    public static Path write(Path file, Instant modified, String... scmProperties) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new ZipEntry(scmProperties.length == 0 ? "other.txt" : "scm.properties"));
            jar.write(String.join("\n", scmProperties).getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        Files.setLastModifiedTime(file, FileTime.from(modified));
        return file;
    }

    /**
     * The scm.properties lines of a build of a repository.
     */
    public static String[] scm(String origin, String path, String branch, String buildId) {
        return new String[]{"origin=" + origin, "path=" + path, "branch=" + branch, "buildId=" + buildId,
                "change=" + buildId + "-change", "weight=10", "buildPluginName=gradle", "buildPluginVersion=1.0"};
    }
}
