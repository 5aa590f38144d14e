// Stand-in for a Maven repository server and for Artifactory, for tests and local runs.
// It serves a folder over HTTP as a Maven repository, with the folder's Maven index built by
// indexer-core (/.index/), and answers the Artifactory calls of the dx service: AQL item search
// (POST /api/search/aql) and file download. Start: RepositoryServer <folder> [port].
package stubs;

import com.fasterxml.jackson.core.JsonParser;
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
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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
        RepositoryServer repository = new RepositoryServer(folder.toAbsolutePath().normalize());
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
            if (path.equals("/api/search/aql")) {
                String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                sendBytes(exchange, 200, "application/json", search(query), null);
            } else if (path.equals("/.index/" + INDEX_PROPERTIES)) {
                sendBytes(exchange, 200, "text/plain", indexFile(true), indexTimestamp);
            } else if (path.equals("/.index/" + INDEX_DATA)) {
                sendBytes(exchange, 200, "application/gzip", indexFile(false), indexTimestamp);
            } else {
                sendFile(exchange, path);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    // ---- Files ----

    private void sendFile(HttpExchange exchange, String path) throws Exception {
        Path file = folder.resolve(path.substring(1)).normalize();
        if (Files.isRegularFile(file)) {
            // Any file not ending in .jar is sent as application/xml, whatever its kind, whereas a
            // repository server types each file by its extension.
            String contentType = file.toString().endsWith(".jar") ? "application/java-archive" : "application/xml";
            sendBytes(exchange, 200, contentType, Files.readAllBytes(file), Files.getLastModifiedTime(file).toMillis());
            return;
        }
        // Checksums the folder lacks are computed, as repository servers do.
        Matcher checksum = Pattern.compile("(.*)\\.(md5|sha1|sha256|sha512)$").matcher(file.toString());
        if (checksum.matches() && Files.isRegularFile(Path.of(checksum.group(1)))) {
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
        exchange.sendResponseHeaders(status, body.length);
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
        if (properties) {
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
                    // Without incremental chunks, a client downloads the whole index after every
                    // rebuild, whereas Maven Central also publishes incremental chunks.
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
     * Answers items.find({criteria}).include(...).offset(n).limit(n) over the files of the
     * folder: repo is the first path segment, path the folders below it, name the file name,
     * modified the file time.
     */
    private byte[] search(String query) throws IOException {
        String rest = query.trim().substring("items.find(".length());
        JsonParser parser = json.getFactory().createParser(rest);
        parser.nextToken();
        JsonNode criteria = parser.readValueAsTree();
        rest = rest.substring((int) parser.currentLocation().getCharOffset() + 1);

        List<String> include = new ArrayList<>();
        int offset = 0;
        int limit = 0;
        // Any modifier other than include and offset is read as a limit number; Artifactory's AQL
        // also accepts sort and other modifiers, which this stub does not handle.
        Matcher call = Pattern.compile("\\.(\\w+)\\(([^()]*)\\)").matcher(rest);
        while (call.find()) {
            String arguments = call.group(2).trim();
            switch (call.group(1)) {
                case "include" -> {
                    Matcher field = Pattern.compile("\"([^\"]*)\"").matcher(arguments);
                    while (field.find()) {
                        include.add(field.group(1));
                    }
                }
                case "offset" -> offset = Integer.parseInt(arguments);
                default -> limit = Integer.parseInt(arguments);
            }
        }

        List<Map<String, Object>> found = new ArrayList<>();
        for (Path file : files()) {
            Path relative = folder.relativize(file);
            // An item has only these four fields, so including any other field, such as size or
            // created, puts null in the result, whereas Artifactory returns the value.
            Map<String, Object> item = Map.of(
                    "repo", relative.getName(0).toString(),
                    "path", relative.subpath(1, relative.getNameCount() - 1).toString().replace('\\', '/'),
                    "name", relative.getFileName().toString(),
                    "modified", Files.getLastModifiedTime(file).toInstant());
            if (matches(item, criteria)) {
                found.add(item);
            }
        }
        found.sort(Comparator.comparing((Map<String, Object> item) -> (String) item.get("repo"))
                .thenComparing(item -> (String) item.get("path")).thenComparing(item -> (String) item.get("name")));

        int from = Math.min(offset, found.size());
        int to = Math.min(found.size(), from + limit);
        ObjectNode response = json.createObjectNode();
        ArrayNode results = response.putArray("results");
        for (Map<String, Object> item : found.subList(from, to)) {
            ObjectNode result = results.addObject();
            for (String field : include) {
                Object value = item.get(field);
                if (value instanceof Instant instant) {
                    result.put(field, AQL_DATE.format(instant.atZone(ZoneId.systemDefault())));
                } else {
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
        range.put("limit", limit);
        return json.writerWithDefaultPrettyPrinter().writeValueAsBytes(response);
    }

    /** All the criteria of the object hold: a value is equal, an object's "$gt" is a later millisecond. */
    private static boolean matches(Map<String, Object> item, JsonNode criteria) {
        for (Iterator<Map.Entry<String, JsonNode>> it = criteria.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> criterion = it.next();
            Object actual = item.get(criterion.getKey());
            JsonNode value = criterion.getValue();
            // Only plain equality, compared as text, and $gt on a time are understood;
            // Artifactory's AQL also has operators such as $eq, $ne, $lt, $match, $and and $or.
            boolean holds = value.isObject()
                    ? ((Instant) actual).toEpochMilli() > OffsetDateTime.parse(value.get("$gt").asText()).toInstant().toEpochMilli()
                    : actual.equals(value.asText());
            if (!holds) {
                return false;
            }
        }
        return true;
    }
}
