/*
 * Sends GraphQL requests over real HTTP to a service already running at a base URL. query posts
 * the JSON body {"query": ...} to /graphql, sends any header pairs it is given, requires HTTP 200,
 * and parses the raw bytes into a Jackson tree. GraphQL errors therefore come back as an "errors"
 * array inside the tree, which the tests read with JSON pointers, not as exceptions. http hands
 * out the same underlying client for other calls.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Sends GraphQL requests to a running service over HTTP, as its users do.
 */
public class GraphQlClient {
    private final WebTestClient client;

    public GraphQlClient(String baseUrl) {
        this.client = WebTestClient.bindToServer().baseUrl(baseUrl).responseTimeout(Duration.ofMinutes(2)).build();
    }

    public JsonNode query(String query, String... headers) {
        WebTestClient.RequestBodySpec request = client.post().uri("/graphql").contentType(MediaType.APPLICATION_JSON);
        // Headers come as name, value pairs: ("Authorization", "Bearer x") sets one header, and a
        // trailing name with no value is dropped because the loop needs i + 1 < length.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        byte[] body = request.bodyValue(Map.of("query", query))
                .exchange()
                .expectStatus().isOk()
                .expectBody().returnResult().getResponseBody();
        try {
            // A failed parse is rethrown unchecked so that callers need not declare IOException.
            return new ObjectMapper().readTree(body);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public WebTestClient http() {
        return client;
    }
}
