/*
 * Adapts OpenRewrite's HttpSender to Unirest, replaying each request's method, URL and headers and
 * buffering the whole reply body in memory with its status.
 */
package io.moderne.dx;

import io.moderne.cli.utils.HttpUtils;

import java.io.ByteArrayInputStream;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import lombok.Data;

import org.openrewrite.ipc.http.HttpSender;

@Data
public final class UnirestHttpSender implements HttpSender {
    private final boolean skipSsl;

    @Override
    public Response send(Request requestSpec) {
        // Applied on every send, before the request is built.
        HttpUtils.maybeSkipSsl(skipSsl);
        HttpRequestWithBody request = Unirest
                .request(requestSpec.getMethod().toString(), requestSpec.getUrl().toString())
                .headers(requestSpec.getRequestHeaders());

        HttpResponse<byte[]> response;
        // An empty entity sends the request with no body.
        if (requestSpec.getEntity().length > 0) {
            response = request.body(requestSpec.getEntity())
                    .asBytes();
        } else {
            response = request
                    .asBytes();
        }
        // The close action does nothing because the body is already a byte array.
        return new Response(response.getStatus(), new ByteArrayInputStream(response.getBody()), () -> {});
    }
}
