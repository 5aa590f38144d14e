// Stand-in for a Maven repository server and for Artifactory, for tests and local runs.
// It serves a folder over HTTP as a Maven repository, with the folder's Maven index built by
// indexer-core (/.index/), and answers the Artifactory calls of the dx service: AQL item search
// (POST /api/search/aql) and file download. Start: RepositoryServer <folder> [port].
package stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.lucene.search.IndexSearcher;
import org.apache.maven.index.DefaultArtifactContextProducer;
import org.apache.maven.index.DefaultIndexer;
import org.apache.maven.index.DefaultIndexerEngine;
import org.apache.maven.index.DefaultQueryCreator;
import org.apache.maven.index.DefaultScanner;
import org.apache.maven.index.DefaultScannerListener;
import org.apache.maven.index.DefaultSearchEngine;
import org.apache.maven.index.ScanningRequest;
import org.apache.maven.index.artifact.DefaultArtifactPackagingMapper;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.creator.MinimalArtifactInfoIndexCreator;
import org.apache.maven.index.incremental.DefaultIncrementalHandler;
import org.apache.maven.index.packer.DefaultIndexPacker;
import org.apache.maven.index.packer.IndexPackingRequest;

public final class RepositoryServer {
    static final String INDEX_PROPERTIES = "nexus-maven-repository-index.properties";
    static final String INDEX_DATA = "nexus-maven-repository-index.gz";
    /** The date format of AqlItem.created/modified in artifactory-java-client-api. */
    static final DateTimeFormatter AQL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Artifactory's default item fields also include created_by, modified_by and updated, but this
     * stub knows only these seven. It rejects any other field in criteria and sort, and leaves it
     * out of results.
     */
    static final List<String> AQL_FIELDS = List.of("repo", "path", "name", "type", "size", "created", "modified");

    private final Path folder;
    private final ObjectMapper json = new ObjectMapper();
    private String indexedState;
    private long indexTimestamp;
    private byte[] indexProperties;
    private byte[] indexData;

    private RepositoryServer(Path folder) {
        this.folder = folder;
    }

    /** Starts serving the folder on the port (0: any free port) of the loopback address. */
    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("Not a folder: " + root);
        }
        RepositoryServer repository = new RepositoryServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", repository::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "repository-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: RepositoryServer <folder> [port]");
            System.exit(2);
        }
        // The index packer logs at INFO on every rebuild that it found no earlier index: expected here.
        if (System.getProperty("org.slf4j.simpleLogger.log.org.apache.maven.index.packer") == null) {
            System.setProperty("org.slf4j.simpleLogger.log.org.apache.maven.index.packer", "warn");
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + folder + " at http://localhost:" + server.getAddress().getPort() +
                           " (Maven index at /.index/, AQL at /api/search/aql)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String method = exchange.getRequestMethod();
            if (path.equals("/api/search/aql")) {
                if (!method.equals("POST")) {
                    sendText(exchange, 405, "POST an AQL query");
                    return;
                }
                String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                sendBytes(exchange, 200, "application/json", search(query), null);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(exchange, 405, "Method not allowed: " + method);
            } else if (path.equals("/.index/" + INDEX_PROPERTIES)) {
                sendBytes(exchange, 200, "text/plain", indexFile(true), indexTimestamp);
            } else if (path.equals("/.index/" + INDEX_DATA)) {
                sendBytes(exchange, 200, "application/gzip", indexFile(false), indexTimestamp);
            } else {
                sendFile(exchange, path);
            }
        } catch (IllegalArgumentException | JsonProcessingException | DateTimeParseException e) {
            sendText(exchange, 400, "Bad query: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- Files ----

    private void sendFile(HttpExchange exchange, String path) throws Exception {
        Path file = folder.resolve(path.substring(1)).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            long length = Files.size(file);
            // Every GET gets the whole file: unlike common repository servers such as Artifactory,
            // this stub ignores Range and If-Modified-Since headers, so it never answers 206 or
            // 304.
            setHeaders(exchange, contentType(file.toString()), Files.getLastModifiedTime(file).toMillis());
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            return;
        }
        // Checksums the folder lacks are computed, as repository servers do.
        Matcher checksum = Pattern.compile("(.*)\\.(md5|sha1|sha256|sha512)$").matcher(file.toString());
        if (file.startsWith(folder) && checksum.matches() && Files.isRegularFile(Path.of(checksum.group(1)))) {
            Path target = Path.of(checksum.group(1));
            String algorithm = Map.of("md5", "MD5", "sha1", "SHA-1", "sha256", "SHA-256", "sha512", "SHA-512").get(checksum.group(2));
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (InputStream in = Files.newInputStream(target)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
            }
            byte[] body = HexFormat.of().formatHex(digest.digest()).getBytes(StandardCharsets.US_ASCII);
            sendBytes(exchange, 200, "text/plain", body, Files.getLastModifiedTime(target).toMillis());
            return;
        }
        sendText(exchange, 404, "Not found: " + path);
    }

    private static String contentType(String name) {
        if (name.endsWith(".jar")) return "application/java-archive";
        if (name.endsWith(".pom") || name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".gz")) return "application/gzip";
        if (name.endsWith(".properties") || name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static void setHeaders(HttpExchange exchange, String contentType, Long lastModified) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (lastModified != null) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC)));
        }
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body, Long lastModified) throws IOException {
        setHeaders(exchange, contentType, lastModified);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        sendBytes(exchange, status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8), null);
    }

    private List<Path> files() throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    // ---- Maven index ----

    /**
     * The properties file (which the index client fetches first) rebuilds the index when the
     * folder has changed; the data file is the one of the last build, so the two always match.
     */
    private synchronized byte[] indexFile(boolean properties) throws Exception {
        if (properties || indexData == null) {
            StringBuilder state = new StringBuilder();
            for (Path file : files()) {
                state.append(folder.relativize(file)).append('\t').append(Files.size(file)).append('\t')
                        .append(Files.getLastModifiedTime(file).toMillis()).append('\n');
            }
            if (!state.toString().equals(indexedState)) {
                buildIndex();
                indexedState = state.toString();
            }
        }
        return properties ? indexProperties : indexData;
    }

    private void buildIndex() throws Exception {
        Path work = Files.createTempDirectory("repository-index");
        try {
            DefaultIndexerEngine engine = new DefaultIndexerEngine();
            DefaultIndexer indexer = new DefaultIndexer(new DefaultSearchEngine(), engine, new DefaultQueryCreator());
            IndexingContext context = indexer.createIndexingContext("repository", "repository", folder.toFile(),
                    work.resolve("lucene").toFile(), null, null, true, true,
                    List.of(new MinimalArtifactInfoIndexCreator()));
            try {
                new DefaultScanner(new DefaultArtifactContextProducer(new DefaultArtifactPackagingMapper()))
                        .scan(new ScanningRequest(context, new DefaultScannerListener(context, engine, false, null)));
                // Clients take an index whose timestamp is later than the one they hold.
                indexTimestamp = Math.max(System.currentTimeMillis(), indexTimestamp + 1);
                context.updateTimestamp(true, new Date(indexTimestamp));
                IndexSearcher searcher = context.acquireIndexSearcher();
                try {
                    IndexPackingRequest request = new IndexPackingRequest(context, searcher.getIndexReader(), work.resolve("out").toFile());
                    request.setFormats(List.of(IndexPackingRequest.IndexFormat.FORMAT_V1));
                    request.setCreateIncrementalChunks(false);
                    request.setCreateChecksumFiles(false);
                    new DefaultIndexPacker(new DefaultIncrementalHandler()).packIndex(request);
                } finally {
                    context.releaseIndexSearcher(searcher);
                }
            } finally {
                indexer.closeIndexingContext(context, true);
            }
            indexProperties = Files.readAllBytes(work.resolve("out").resolve(INDEX_PROPERTIES));
            indexData = Files.readAllBytes(work.resolve("out").resolve(INDEX_DATA));
        } finally {
            try (Stream<Path> walk = Files.walk(work)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(p);
                }
            }
        }
    }

    // ---- Artifactory AQL ----

    /**
     * Answers items.find({criteria})[.include(...)][.sort(...)][.offset(n)][.limit(n)] over the
     * files of the folder: repo is the first path segment, path the folders below it ("." for
     * none), name the file name, modified/created the file times.
     */
    private byte[] search(String query) throws IOException {
        String q = query.trim();
        // Artifactory also answers other AQL domains such as builds.find and entries.find, while
        // this stub rejects every query that is not on items.
        if (!q.startsWith("items.find(")) {
            throw new IllegalArgumentException("Only items.find(...) queries are supported: " + q);
        }
        String rest = q.substring("items.find(".length()).trim();
        JsonNode criteria = json.createObjectNode();
        if (!rest.startsWith(")")) {
            JsonParser parser = json.getFactory().createParser(rest);
            parser.nextToken();
            criteria = parser.readValueAsTree();
            if (criteria == null || !criteria.isObject()) {
                throw new IllegalArgumentException("find() takes a JSON object: " + q);
            }
            rest = rest.substring((int) parser.currentLocation().getCharOffset()).trim();
            if (!rest.startsWith(")")) {
                throw new IllegalArgumentException("Expected ')' after the find criteria: " + rest);
            }
        }
        rest = rest.substring(1);

        List<String> include = AQL_FIELDS;
        Comparator<Map<String, Object>> order = Comparator.comparing((Map<String, Object> item) -> (String) item.get("repo"))
                .thenComparing(item -> (String) item.get("path")).thenComparing(item -> (String) item.get("name"));
        int offset = 0;
        Integer limit = null;
        Matcher call = Pattern.compile("\\s*\\.\\s*(\\w+)\\s*\\(([^()]*)\\)").matcher(rest);
        int at = 0;
        while (at < rest.length()) {
            if (!call.find(at) || call.start() != at) {
                if (rest.substring(at).isBlank()) break;
                throw new IllegalArgumentException("Cannot parse: " + rest.substring(at));
            }
            String arguments = call.group(2).trim();
            switch (call.group(1)) {
                case "include" -> {
                    include = new ArrayList<>();
                    Matcher field = Pattern.compile("\"([^\"]*)\"").matcher(arguments);
                    while (field.find()) {
                        include.add(field.group(1).replaceFirst("^items\\.", ""));
                    }
                    if (include.contains("*")) include = AQL_FIELDS;
                }
                case "offset" -> offset = Integer.parseInt(arguments);
                case "limit" -> limit = Integer.parseInt(arguments);
                case "sort" -> order = sortOrder(json.readTree(arguments));
                default -> throw new IllegalArgumentException("Unsupported AQL function: " + call.group(1));
            }
            at = call.end();
        }

        List<Map<String, Object>> found = new ArrayList<>();
        for (Path file : files()) {
            Path relative = folder.relativize(file);
            if (relative.getNameCount() < 2) {
                continue; // files directly in the folder belong to no repository
            }
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            Map<String, Object> item = Map.of(
                    "repo", relative.getName(0).toString(),
                    "path", relative.getNameCount() == 2 ? "." : relative.subpath(1, relative.getNameCount() - 1).toString().replace('\\', '/'),
                    "name", relative.getFileName().toString(),
                    "type", "file",
                    "size", attributes.size(),
                    "created", attributes.creationTime().toInstant(),
                    "modified", attributes.lastModifiedTime().toInstant());
            if (matches(item, criteria)) {
                found.add(item);
            }
        }
        found.sort(order);

        int from = Math.min(Math.max(offset, 0), found.size());
        int to = limit == null ? found.size() : Math.min(found.size(), from + Math.max(limit, 0));
        ObjectNode response = json.createObjectNode();
        ArrayNode results = response.putArray("results");
        for (Map<String, Object> item : found.subList(from, to)) {
            ObjectNode result = results.addObject();
            for (String field : include) {
                Object value = item.get(field);
                if (value instanceof Instant instant) {
                    result.put(field, AQL_DATE.format(instant.atZone(ZoneId.systemDefault())));
                } else if (value instanceof Long size) {
                    result.put(field, size);
                } else if (value != null) {
                    result.put(field, (String) value);
                }
            }
        }
        // total is the number of results on this page: the client asks for the next page while it
        // equals the limit.
        ObjectNode range = response.putObject("range");
        range.put("start_pos", from);
        range.put("end_pos", to);
        range.put("total", to - from);
        if (limit != null) {
            range.put("limit", limit);
        }
        return json.writerWithDefaultPrettyPrinter().writeValueAsBytes(response);
    }

    private static Comparator<Map<String, Object>> sortOrder(JsonNode sort) {
        Comparator<Map<String, Object>> order = null;
        for (Iterator<Map.Entry<String, JsonNode>> it = sort.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> direction = it.next();
            for (JsonNode field : direction.getValue()) {
                String name = field.asText();
                if (!AQL_FIELDS.contains(name)) {
                    throw new IllegalArgumentException("Unsupported sort field: " + name);
                }
                @SuppressWarnings({"unchecked", "rawtypes"})
                Comparator<Map<String, Object>> byField = Comparator.comparing(item -> (Comparable) item.get(name));
                if (direction.getKey().equals("$desc")) {
                    byField = byField.reversed();
                } else if (!direction.getKey().equals("$asc")) {
                    throw new IllegalArgumentException("Unsupported sort direction: " + direction.getKey());
                }
                order = order == null ? byField : order.thenComparing(byField);
            }
        }
        if (order == null) {
            throw new IllegalArgumentException("Empty sort: " + sort);
        }
        return order;
    }

    /** All the criteria of the object hold; "$and"/"$or" take an array of criteria objects. */
    private static boolean matches(Map<String, Object> item, JsonNode criteria) {
        for (Iterator<Map.Entry<String, JsonNode>> it = criteria.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> criterion = it.next();
            String key = criterion.getKey();
            JsonNode value = criterion.getValue();
            boolean holds;
            if (key.equals("$and") || key.equals("$or")) {
                List<JsonNode> parts = new ArrayList<>();
                (value.isArray() ? value : List.of(value)).forEach(parts::add);
                if (!parts.stream().allMatch(JsonNode::isObject)) {
                    throw new IllegalArgumentException(key + " takes criteria objects: " + value);
                }
                holds = key.equals("$and")
                        ? parts.stream().allMatch(part -> matches(item, part))
                        : parts.stream().anyMatch(part -> matches(item, part));
            } else {
                String field = key.replaceFirst("^items\\.", "");
                if (!AQL_FIELDS.contains(field)) {
                    throw new IllegalArgumentException("Unsupported field: " + key);
                }
                holds = true;
                if (value.isObject()) {
                    for (Iterator<Map.Entry<String, JsonNode>> ops = value.fields(); ops.hasNext(); ) {
                        Map.Entry<String, JsonNode> op = ops.next();
                        holds &= compare(item.get(field), op.getKey(), op.getValue());
                    }
                } else {
                    holds = compare(item.get(field), "$eq", value);
                }
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static boolean compare(Object actual, String operator, JsonNode operand) {
        if (operator.equals("$match") || operator.equals("$nmatch")) {
            StringBuilder regex = new StringBuilder();
            for (char c : operand.asText().toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            boolean matched = String.valueOf(actual).matches(regex.toString());
            return operator.equals("$match") == matched;
        }
        int comparison;
        if (actual instanceof Instant instant) {
            Instant other = OffsetDateTime.parse(operand.asText(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
            comparison = Long.compare(instant.toEpochMilli(), other.toEpochMilli());
        } else if (actual instanceof Long size) {
            comparison = Long.compare(size, operand.asLong());
        } else {
            comparison = String.valueOf(actual).compareTo(operand.asText());
        }
        return switch (operator) {
            case "$eq" -> comparison == 0;
            case "$ne" -> comparison != 0;
            case "$gt" -> comparison > 0;
            case "$gte" -> comparison >= 0;
            case "$lt" -> comparison < 0;
            case "$lte" -> comparison <= 0;
            default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
        };
    }
}
