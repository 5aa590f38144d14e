/*
 * Makes a WebClient builder accept any server certificate by giving it a Reactor Netty client
 * whose HTTP/1.1 TLS context uses Netty's insecure trust manager.
 */
package io.moderne.dx;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.Http11SslContextSpec;
import reactor.netty.http.client.HttpClient;

/**
 * Lets a web client skip TLS certificate verification (the skipSsl setting).
 */
public class SkipSsl {
    public static void configure(WebClient.Builder builder) {
        HttpClient httpClient = HttpClient.create()
                .secure(ssl -> ssl.sslContext(Http11SslContextSpec.forClient()
                        .configure(context -> context.trustManager(InsecureTrustManagerFactory.INSTANCE))));
        // This replaces any connector set on the builder earlier, and only clients built from the
        // builder afterwards use it.
        builder.clientConnector(new ReactorClientHttpConnector(httpClient));
    }
}
