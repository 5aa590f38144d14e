package io.moderne.dx;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Lays out LST jars in Maven form, each holding the scm.properties of its build.
 */
public class LstJars {

    public static Path write(Path repository, String coordinates, String scmProperties, Instant modified) {
        String[] gav = coordinates.split(":");
        Path jar = repository.resolve(gav[0].replace('.', '/')).resolve(gav[1]).resolve(gav[2])
                .resolve(gav[1] + "-" + gav[2] + "-ast.jar");
        try {
            Files.createDirectories(jar.getParent());
            try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
                if (scmProperties != null) {
                    jarOut.putNextEntry(new ZipEntry("scm.properties"));
                    jarOut.write(scmProperties.getBytes());
                    jarOut.closeEntry();
                }
                jarOut.putNextEntry(new ZipEntry("lst.bin"));
                jarOut.write(coordinates.getBytes());
                jarOut.closeEntry();
            }
            Files.setLastModifiedTime(jar, FileTime.from(modified));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jar;
    }

    public static String scm(String origin, String path, String buildId) {
        return """
                origin=%s
                path=%s
                branch=main
                buildId=%s
                change=%s-change
                weight=42
                buildPluginName=mod-cli
                buildPluginVersion=3.0
                """.formatted(origin, path, buildId, buildId);
    }
}
