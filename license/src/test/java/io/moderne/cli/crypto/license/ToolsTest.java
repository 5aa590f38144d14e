/*
 * Runs LicenseKeyPairGenerator and then LicenseVerifier.Generate as separate java processes in a
 * temporary working folder, using this JVM's java binary and class path. The key pair lands as
 * 32-byte moderne.key and moderne.pub files. The generated key, printed to standard output, is
 * then refused: the tool exits non-zero and reports that the signature could not be verified.
 */
package io.moderne.cli.crypto.license;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the two command-line tools the way a user does: in their own JVM, in a working folder.
 */
class ToolsTest {

    private static Process run(Path dir, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(false).start();
        // Waits for the process to exit, so callers can read exitValue and the output streams
        // right away.
        process.waitFor();
        return process;
    }

    @Test
    void keyPairThenGeneratedKeyIsRefusedByTheEmbeddedPublicKey(@TempDir Path dir) throws Exception {
        // Created ahead of the run, because the tool's public key is expected under this path of
        // the working folder.
        Files.createDirectories(dir.resolve("core/crypto/src/main/resources"));
        assertThat(run(dir, LicenseKeyPairGenerator.class.getName()).exitValue()).isZero();
        assertThat(dir.resolve("moderne.key")).hasSize(32);
        assertThat(dir.resolve("core/crypto/src/main/resources/moderne.pub")).hasSize(32);

        // The underscore in Acme_Corp comes out as a space in the signed text.
        Process generate = run(dir, LicenseVerifier.Generate.class.getName(), "Acme_Corp", "20301231");
        String key = new String(generate.getInputStream().readAllBytes()).trim();
        assertThat(new String(java.util.Base64.getDecoder().decode(key.split("\\.")[0]))).isEqualTo("1|Acme Corp|20301231");
        assertThat(generate.exitValue()).isNotZero();
        assertThat(new String(generate.getErrorStream().readAllBytes())).contains("signature could not be verified");
        assertThat(new File(dir.toFile(), "moderne.key")).exists();
    }
}
