package io.moderne.dx.artifacts.storage;

import org.h2.mvstore.MVStore;

/**
 * An MVStore with no file: the entries are gone when the application stops.
 */
class InMemoryKeyValueStore<KEY, VALUE> extends MVStoreKeyValueStore<KEY, VALUE> {
    InMemoryKeyValueStore(String name, Class<KEY> keyClass, Class<VALUE> valueClass) {
        super(new MVStore.Builder().open(), name, keyClass, valueClass);
    }
}
