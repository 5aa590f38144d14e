package io.moderne.dx;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the service the way its users do: Application.main in a JVM of its own, in a folder that
 * holds local.properties and serves as user.home, and waits until it serves.
 */
public final class ServiceProcess {
    private ServiceProcess() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The service's output goes to out.log in the folder.
     */
    public static Process launch(Path folder) throws IOException {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + folder, "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .redirectOutput(folder.resolve("out.log").toFile())
                .start();
    }

    /**
     * Launches the service and waits until it serves.
     */
    public static Process start(Path folder) throws Exception {
        Path log = folder.resolve("out.log");
        Process process = launch(folder);
        Instant deadline = Instant.now().plus(Duration.ofMinutes(2));
        while (!Files.readString(log).contains("Started Application")) {
            assertThat(process.isAlive()).as(Files.readString(log)).isTrue();
            assertThat(Instant.now()).as("service start").isBefore(deadline);
            Thread.sleep(200);
        }
        return process;
    }

    public static void stop(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
