package io.moderne.cli.utils;

import java.net.URL;

import kong.unirest.Config;
import kong.unirest.Unirest;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Unirest keeps one global configuration, which can only change while no client is built, so
     * the clients are reset whenever the requested verification differs from the current one.
     */
    public static synchronized void maybeSkipSsl(boolean skipSsl) {
        Config config = Unirest.config();
        if (config.isVerifySsl() == skipSsl) {
            if (config.isRunning()) {
                config.reset();
            }
            config.verifySsl(!skipSsl);
        }
    }

    /**
     * Joins the base URL and the path with exactly one slash between them.
     */
    public static String urlWithPath(URL url, String path) {
        String base = url.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
