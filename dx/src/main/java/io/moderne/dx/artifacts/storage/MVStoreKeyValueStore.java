package io.moderne.dx.artifacts.storage;

import java.nio.file.Path;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

/**
 * Keeps the entries in an H2 MVStore file named after the store, in the storage folder. The store
 * stays open for the life of the application (Spring calls close when it stops); each operation
 * commits its writes.
 */
class MVStoreKeyValueStore<KEY, VALUE> extends KeyValueStore<KEY, VALUE> {
    private final MVStore store;
    private final MVMap<String, String> map;

    MVStoreKeyValueStore(Path storePath, String name, Class<KEY> keyClass, Class<VALUE> valueClass) {
        this(new MVStore.Builder().fileName(storePath.resolve(name + ".mv.db").toString()).open(), name, keyClass, valueClass);
    }

    protected MVStoreKeyValueStore(MVStore store, String name, Class<KEY> keyClass, Class<VALUE> valueClass) {
        super(keyClass, valueClass);
        this.store = store;
        this.map = store.openMap(name);
    }

    public void close() {
        store.close();
    }

    @Override
    protected MapAccess openStore() {
        return new MapAccess() {
            @Override
            public MVMap<String, String> getMap() {
                return map;
            }

            @Override
            public void commit() {
                store.commit();
            }

            @Override
            public void close() {
            }
        };
    }
}
