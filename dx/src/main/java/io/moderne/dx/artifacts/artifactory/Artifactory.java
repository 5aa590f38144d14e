/*
 * Lists LST jar artifacts on an Artifactory server through paged AQL searches and downloads a
 * chosen one to a temporary file. listAstArtifacts chains fetchPage calls, each using the previous
 * page's end position as its offset, and turns matching items into AstArtifact records whose
 * coordinates are repo/path/name. downloadAstAsFileInternal writes the byte stream from
 * downloadAst into a temp file, rejects empty results and deletes the file on error. Both the
 * search and the download requests carry the header from buildAuthHeader, which prefers a bearer
 * token over username and password.
 */
package io.moderne.dx.artifacts.artifactory;

import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.artifacts.AstArtifactSource;
import io.moderne.dx.artifacts.RepositoryTypeFinder;
import io.moderne.dx.config.ArtifactoryConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Slf4j
public class Artifactory extends AstArtifactSource {
    /**
     * Supplies the server URL, AQL query, credentials and AST-source flag, read afresh on each
     * call.
     */
    private final ArtifactoryConfiguration configuration;
    /**
     * Built once in the constructor and shared by the search and download requests.
     */
    private final WebClient webClient;

    public Artifactory(
            ArtifactoryConfiguration configuration,
            Scheduler astDownloader,
            RepositoryTypeFinder repositoryTypeFinder,
            WebClient.Builder webClientBuilder
    ) {
        super(astDownloader, repositoryTypeFinder);
        this.configuration = configuration;
        // A page of up to 10,000 items takes more than the default 256 KB to buffer.
        this.webClient = webClientBuilder.codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(16 * 1024 * 1024)).build();
    }

    @Override
    public URL getUrl() {
        return configuration.getUrl();
    }

    @Override
    public URI getUri() {
        return configuration.getUri();
    }

    @Override
    public boolean isAstSource() {
        return configuration.isAstSource();
    }

    /**
     * Without since, the query window starts at a fixed early date so every LST qualifies;
     * otherwise it reaches back to two hours before since. Pages are fetched lazily by expand:
     * another page is requested only when a page's range limit equals its total, starting at that
     * page's end_pos. Only items whose names contain -ast.jar or -lst.jar are kept, e.g. repo
     * libs, path a/b, name x-lst.jar gives coordinates libs/a/b/x-lst.jar with its modification
     * time in epoch milliseconds.
     */
    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime since) {
        // A server not marked as an AST source yields no artifacts and sends no request.
        if (!configuration.isAstSource()) {
            return Flux.empty();
        }

        // Look back an extra two hours.
        final ZonedDateTime newestAst = since == null ?
                ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0, ZoneId.systemDefault()) :
                since.minusHours(2);

        // Artifactory AQL results are paginated by returning a response Range in the result body:
        return fetchPage(configuration, newestAst, null)
                .expand(page -> page.getRange().getLimit() != page.getRange().getTotal() ?
                        Mono.empty() :
                        fetchPage(configuration, newestAst, page))
                .map(AqlSearchResultsPage::getResults)
                .flatMap(Flux::fromIterable)
                .filter(item -> item.getName().contains("-ast.jar") || item.getName().contains("-lst.jar"))
                .map(item -> {
                    // The checked URISyntaxException is rethrown unchecked, so Reactor delivers it
                    // as an error signal that ends the Flux.
                    try {
                        return new AstArtifact(configuration.getUrl().toURI(),
                                item.getRepo() + "/" + item.getPath() + "/" + item.getName(),
                                item.getModified().toInstant().toEpochMilli());
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * Posts the AQL query as plain text with an offset and a limit of 10,000 items appended. With
     * lastPage null the offset is 0; after a page whose end_pos is 10000 the body ends in
     * .offset(10000).limit(10000).
     */
    private Mono<AqlSearchResultsPage> fetchPage(ArtifactoryConfiguration artifactory,
                                                 ZonedDateTime newestAst,
                                                 @Nullable AqlSearchResultsPage lastPage) {
        // Enforced only when the JVM runs with assertions enabled.
        assert artifactory.getAstQueryFilters() != null;
        return webClient.post()
                .uri(artifactory.getUrl() + "/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .header("Authorization", buildAuthHeader(artifactory))
                .bodyValue(artifactory.getAqlQuery(newestAst) +
                        ".offset(" + (lastPage == null ? 0 : lastPage.getRange().getEndPos()) + ")" +
                        ".limit(10000)")
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> response.bodyToMono(String.class)
                        .flatMap(s -> {
                            // On an error status the response body is logged and the Mono fails
                            // with the status code, so no page is decoded.
                            log.error(s);
                            return Mono.error(new RuntimeException("Failed to query artifactory for LSTs: " +
                                    response.statusCode()));
                        }))
                .bodyToMono(AqlSearchResultsPage.class);
    }

    // Return a file path where the downloaded ast artifact was downloaded to
    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        // The temp file is created only on subscription, and its IOException is wrapped so it
        // travels as an error signal.
        return Mono.fromCallable(() -> {
                    try {
                        return Files.createTempFile("ast", ".jar");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .flatMap(path -> DataBufferUtils.write(downloadAst(configuration, astArtifact.coordinates()), path)
                        .then(Mono.fromCallable(() -> {
                            // A write that completes with zero bytes counts as a failure, so an
                            // empty file never reaches the caller.
                            if (path.toFile().length() == 0) {
                                throw new RuntimeException("LST file length is zero for " +
                                        astArtifact.coordinates());
                            }
                            return path;
                        }))
                        .publishOn(astDownloader)
                        .doOnError(e -> {
                            // Triggered by a failed create-free step here: the write, the length
                            // check or the download; the partial file is removed, and a failed
                            // delete only logs a warning while the original error still
                            // propagates.
                            log.error("Error downloading LST {}", astArtifact.coordinates(), e);
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e1) {
                                log.warn("Unable to clean up LST file {} after download failure", path, e1);
                            }
                        }));
    }

    // Return the actual bytes making up the downloaded ast artifact
    private Flux<DataBuffer> downloadAst(ArtifactoryConfiguration artifactory,
                                         String astArtifactLocation) {
        // The request path becomes the server URL's own path plus the artifact location, so a base
        // path is kept, e.g. /artifactory/libs/a/b/x-lst.jar.
        return webClient.get()
                .uri(artifactory.getUrl() + "/{download}",
                        b -> b.replacePath(artifactory.getUrl().getPath() + "/" + astArtifactLocation).build())
                .header("Authorization", buildAuthHeader(artifactory))
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> response.bodyToMono(String.class)
                        .flatMap(s -> {
                            log.error("WebClient error downloading LST. Response body: {}", s);
                            return Mono.error(new RuntimeException("Failed to download artifact " + astArtifactLocation +
                                    " with status " + response.statusCode()));
                        }))
                .toEntityFlux(DataBuffer.class)
                .flatMapMany(entity -> {
                    // The body passes on only with a positive Content-Length header; a zero
                    // length, or a missing header, which HttpHeaders reports as -1, both fail even
                    // if bytes would follow.
                    if (entity.getHeaders().getContentLength() > 0 && entity.getBody() != null) {
                        return entity.getBody();
                    }
                    return Flux.error(new IllegalStateException("Artifactory returned no content for " +
                            astArtifactLocation + " with status " + entity.getStatusCode()));
                });
    }

    /**
     * Uses Bearer when a token is configured; otherwise Basic with the base64 of username:password
     * encoded as UTF-8, e.g. user and pw encode the text user:pw.
     */
    private String buildAuthHeader(ArtifactoryConfiguration artifactory) {
        if (artifactory.getBearerToken() != null) {
            return "Bearer " + artifactory.getBearerToken();
        }
        // Both values are concatenated as they stand, so a null username or password becomes the
        // text null in the header.
        return "Basic " + Base64.getEncoder().encodeToString(
                (artifactory.getUsername() + ":" + artifactory.getPassword()).getBytes(StandardCharsets.UTF_8));
    }
}
