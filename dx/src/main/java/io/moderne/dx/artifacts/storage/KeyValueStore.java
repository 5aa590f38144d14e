/*
 * Stores typed keys and values as JSON strings in an H2 MVMap of strings, so any
 * Jackson-serializable pair can share one string map. Each public operation is synchronized. It
 * opens a MapAccess from the subclass's openStore, works on that map, commits after writes and
 * closes the handle when its try block ends. The static create factory picks the in-memory
 * subclass when no path is given and the path-backed one otherwise, passing the store name and the
 * two classes used for decoding.
 */
package io.moderne.dx.artifacts.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.Closeable;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.h2.mvstore.MVMap;
import org.jspecify.annotations.Nullable;

abstract class KeyValueStore<KEY, VALUE> {
    /**
     * Shared by all stores. ParameterNamesModule lets Jackson bind constructor parameters by name,
     * JavaTimeModule handles types such as Instant, and ignoring unknown properties lets JSON that
     * carries extra fields still be read.
     */
    private static final ObjectMapper MAPPER = new JsonMapper()
        .registerModule(new ParameterNamesModule())
        .registerModule(new JavaTimeModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Target classes for reading JSON back, since the generic types are erased at runtime.
     */
    private final Class<KEY> keyClass;
    private final Class<VALUE> valueClass;

    // Without a store path the entries are kept in memory only
    public static <KEY, VALUE> KeyValueStore<KEY, VALUE> create(@Nullable Path storePath, String name,
                                                                Class<KEY> keyClass, Class<VALUE> valueClass) {
        if (storePath == null) {
            return new InMemoryKeyValueStore<>(name, keyClass, valueClass);
        }
        return new MVStoreKeyValueStore<>(storePath, name, keyClass, valueClass);
    }

    /**
     * Called once per operation; every caller closes the returned handle through
     * try-with-resources.
     */
    protected abstract MapAccess openStore();

    public KeyValueStore(Class<KEY> keyClass, Class<VALUE> valueClass) {
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    public @Nullable VALUE get(KEY key) {
        return get(key, null);
    }

    /**
     * A missing key yields defaultValue instead of null. Keys are matched by their JSON text, so
     * two keys that serialize to the same JSON share one entry.
     */
    public synchronized VALUE get(KEY key, VALUE defaultValue) {
        try (MapAccess store = openStore()) {
            String keyString = serializeKey(key);
            String valueString = store.getMap().get(keyString);
            if (valueString == null) {
                return defaultValue;
            }
            return deserializeValue(valueString);
        }
    }

    /**
     * Commits before the handle closes, and returns the value that was replaced, or null when the
     * key was new.
     */
    public synchronized VALUE put(KEY key, VALUE value) {
        try (MapAccess store = openStore()) {
            String keyString = serializeKey(key);
            String previousString = store.getMap().put(keyString, serializeValue(value));
            store.commit();
            return previousString == null ? null : deserializeValue(previousString);
        }
    }

    public synchronized void compute(KEY key, BiFunction<? super KEY, ? super VALUE, ? extends VALUE> function) {
        try (MapAccess store = openStore()) {
            String keyString = serializeKey(key);
            // Adapts the typed function to the string map: the current JSON is decoded (null stays
            // null), the function runs with the caller's key, and its result is encoded again. Any
            // exception is rethrown unchecked.
            BiFunction<String, String, String> stringFunction = (k, current) -> {
                try {
                    return serializeValue(function.apply(key, current == null ? null : deserializeValue(current)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            store.getMap().compute(keyString, stringFunction);
            store.commit();
        }
    }

    public synchronized Stream<VALUE> values() {
        try (MapAccess store = openStore()) {
            // Values are decoded into a list while the handle is still open, so the returned
            // stream never reads the map after close.
            return store.getMap().values().stream().map(this::deserializeValue).toList().stream();
        }
    }

    private VALUE deserializeValue(String valueString) {
        if (valueString == null) {
            return null;
        }
        try {
            return MAPPER.readValue(valueString, valueClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null maps to null here and in the sibling helpers; Jackson failures are rethrown as
     * RuntimeException.
     */
    private String serializeValue(VALUE value) {
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private KEY deserializeKey(String keyString) {
        if (keyString == null) {
            return null;
        }
        try {
            return MAPPER.readValue(keyString, keyClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private String serializeKey(KEY key) {
        if (key == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(key);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handle given out by openStore for a single operation; close declares no checked exception,
     * so the try-with-resources blocks need no catch.
     */
    interface MapAccess extends Closeable {
        MVMap<String, String> getMap();

        void commit();

        @Override
        void close();
    }

    interface OpenStore extends Closeable {
        MVMap<String, String> getMap();

        void commit();

        @Override
        void close();
    }
}
