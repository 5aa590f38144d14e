package io.moderne.dx.graphql;

import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.DefaultPageInfo;
import graphql.relay.Edge;
import graphql.relay.PageInfo;
import graphql.schema.DataFetchingEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.Value;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A relay connection that also carries the total number of items, as the schema's {@code count}.
 * Cursors are the ones graphql-java's SimpleListConnection writes, so both kinds of connection
 * page alike.
 */
@Getter
public class ExtendedRelayConnection<T> extends DefaultConnection<T> {
    private static final String CURSOR_PREFIX = "simple-cursor";

    private final int count;

    public ExtendedRelayConnection(List<Edge<T>> edges, PageInfo pageInfo, int count) {
        super(edges, pageInfo);
        this.count = count;
    }

    /**
     * Reads {@code first} and {@code after} from the field's arguments and asks for the page that
     * they describe: the items after the cursor, at most {@code first} of them (all without it).
     */
    public static <T> Mono<ExtendedRelayConnection<T>> getConnection(DataFetchingEnvironment dfe,
                                                                     Mono<Integer> count,
                                                                     Function<Offset, Flux<T>> page) {
        Integer first = dfe.getArgument("first");
        String after = dfe.getArgument("after");
        Offset offset = new Offset(after == null ? 0 : offsetOf(after) + 1, first == null ? Integer.MAX_VALUE : first);
        return count.flatMap(total -> page.apply(offset)
                .collectList()
                .map(items -> {
                    List<Edge<T>> edges = new ArrayList<>(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        edges.add(new DefaultEdge<>(items.get(i), cursor(offset.getOffset() + i)));
                    }
                    PageInfo pageInfo = new DefaultPageInfo(
                            edges.isEmpty() ? null : edges.get(0).getCursor(),
                            edges.isEmpty() ? null : edges.get(edges.size() - 1).getCursor(),
                            offset.getOffset() > 0,
                            offset.getOffset() + items.size() < total);
                    return new ExtendedRelayConnection<>(edges, pageInfo, total);
                }));
    }

    private static ConnectionCursor cursor(int offset) {
        return new DefaultConnectionCursor(Base64.getEncoder()
                .encodeToString((CURSOR_PREFIX + offset).getBytes(StandardCharsets.UTF_8)));
    }

    private static int offsetOf(String cursor) {
        String decoded = new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8);
        return Integer.parseInt(decoded.substring(CURSOR_PREFIX.length()));
    }

    @Value
    public static class Offset {
        int offset;
        int limit;
    }
}
