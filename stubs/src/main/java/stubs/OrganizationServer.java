/*
 * Stand-in for the organization service, for tests and local runs: a GraphQL endpoint
 * (POST /graphql, graphql-java over the JDK's HTTP server) that answers the queries the dx
 * service's OrganizationServiceClient sends, resolved from a JSON data file that is read again
 * at every request (so a test may edit it while the server runs). The schema is a file too:
 * stubs/src/main/resources/org-service/ holds the current one, an older one without
 * Organization.repositories, and example data. See the README for the data file format.
 */
package stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.scalars.ExtendedScalars;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

public final class OrganizationServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private OrganizationServer() {
    }

    /**
     * Usage: {@code <schema.graphqls> <data.json> [port]}; prints the URL and serves until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: OrganizationServer <schema.graphqls> <data.json> [port]");
            System.exit(2);
        }
        HttpServer server = start(args.length == 3 ? Integer.parseInt(args[2]) : 0, Path.of(args[0]), Path.of(args[1]));
        System.out.println("Organization service stand-in: http://localhost:" + server.getAddress().getPort()
                + " (GraphQL at /graphql; schema " + args[0] + ", data " + args[1] + ")");
        Thread.currentThread().join();
    }

    /**
     * Starts the server on the port (0: any free one); POST /graphql answers from the data file.
     */
    public static HttpServer start(int port, Path schemaFile, Path dataFile) throws IOException {
        GraphQL graphQL = GraphQL.newGraphQL(schema(schemaFile)).build();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/graphql", exchange -> {
            try {
                Map<String, Object> request = JSON.readValue(exchange.getRequestBody(), new TypeReference<>() {
                });
                @SuppressWarnings("unchecked")
                Map<String, Object> variables = (Map<String, Object>) request.get("variables");
                ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput()
                        .query((String) request.get("query"))
                        .operationName((String) request.get("operationName"))
                        .variables(variables)
                        .graphQLContext(Map.of(Data.class, Data.read(dataFile)))
                        .build());
                respond(exchange, 200, result.toSpecification());
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "organization-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static GraphQLSchema schema(Path schemaFile) {
        // Wiring for a field or type the schema lacks is ignored, so one wiring serves every
        // variant of the schema.
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .scalar(ExtendedScalars.DateTime)
                .type("Query", t -> t
                        .dataFetcher("organization", env -> data(env).byId.get(env.<String>getArgument("id")))
                        .dataFetcher("allOrganizations", env -> data(env).organizations)
                        .dataFetcher("organizationsPages", env -> page(data(env).organizations, env))
                        .dataFetcher("organizations", env -> data(env).holding(env.getArgument("repository")))
                        .dataFetcher("userOrganizations", env -> data(env).reachedBy(env.getArgument("user")))
                        .dataFetcher("userOrganizationsPages", env -> page(data(env).reachedBy(env.getArgument("user")), env)))
                .type("Organization", t -> t
                        .dataFetcher("commitOptions", env -> Objects.requireNonNullElse(org(env).get("commitOptions"), List.of()))
                        .dataFetcher("parent", env -> org(env).get("parent") == null ? null : data(env).byId.get(org(env).get("parent").toString()))
                        .dataFetcher("repositories", env -> page(list(org(env).get("repositories")), env)))
                .build();
        return new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schemaFile.toFile()), wiring);
    }

    private static Data data(DataFetchingEnvironment env) {
        return env.getGraphQlContext().get(Data.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> org(DataFetchingEnvironment env) {
        return (Map<String, Object>) env.getSource();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value == null ? List.of() : (List<Object>) value;
    }

    /**
     * A relay connection over the list, from the arguments {@code first} and {@code after} (a
     * cursor this server gave out: the item's position, base64-encoded).
     */
    private static Map<String, Object> page(List<?> items, DataFetchingEnvironment env) {
        int first = env.getArgument("first");
        String after = env.getArgument("after");
        int start = after == null ? 0 : Math.min(items.size(), decodeCursor(after) + 1);
        int end = Math.min(items.size(), start + first);
        List<Map<String, Object>> edges = new ArrayList<>();
        for (int i = start; i < end; i++) {
            edges.add(Map.of("cursor", encodeCursor(i), "node", items.get(i)));
        }
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("hasNextPage", end < items.size());
        pageInfo.put("hasPreviousPage", start > 0);
        pageInfo.put("startCursor", edges.isEmpty() ? null : edges.get(0).get("cursor"));
        pageInfo.put("endCursor", edges.isEmpty() ? null : edges.get(edges.size() - 1).get("cursor"));
        return Map.of("pageInfo", pageInfo, "edges", edges);
    }

    private static String encodeCursor(int position) {
        return Base64.getEncoder().encodeToString(("position:" + position).getBytes(StandardCharsets.UTF_8));
    }

    private static int decodeCursor(String cursor) {
        String text = new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8);
        return Integer.parseInt(text.substring("position:".length()));
    }

    /**
     * The data file, as plain maps and lists: organizations in file order, by id, and the
     * organization ids each user (by email) reaches.
     */
    private record Data(List<Map<String, Object>> organizations, Map<String, Map<String, Object>> byId,
                        Map<String, List<String>> users) {

        static Data read(Path file) throws IOException {
            FileContent content = JSON.readValue(file.toFile(), FileContent.class);
            Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
            for (Map<String, Object> organization : content.organizations) {
                byId.put(organization.get("id").toString(), organization);
            }
            return new Data(content.organizations, byId, content.users);
        }

        List<Map<String, Object>> holding(Map<String, Object> repository) {
            List<Map<String, Object>> holders = new ArrayList<>();
            for (Map<String, Object> organization : organizations) {
                for (Object held : list(organization.get("repositories"))) {
                    Map<?, ?> r = (Map<?, ?>) held;
                    if (Objects.equals(r.get("origin"), repository.get("origin"))
                        && Objects.equals(r.get("path"), repository.get("path"))
                        && Objects.equals(r.get("branch"), repository.get("branch"))) {
                        holders.add(organization);
                        break;
                    }
                }
            }
            return holders;
        }

        /**
         * The listed organizations of the user, in that order. An unknown user reaches none.
         */
        List<Map<String, Object>> reachedBy(Map<String, Object> user) {
            return users.getOrDefault((String) user.get("email"), List.of()).stream().map(byId::get).toList();
        }
    }

    private static final class FileContent {
        public List<Map<String, Object>> organizations;
        public Map<String, List<String>> users;
    }
}
