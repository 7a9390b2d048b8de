package com.minonia.thumbnails;

/**
 * Persistent string values by key (see FileIndexerCache).
 */
interface FileIndexer {

    void addValueToCache(String name, String value);

    String getValue(String name);

    void removeValue(String name);

    // The names ThumbnailCacheManagerImpl uses.
    default void addString(String name, String value) {
        addValueToCache(name, value);
    }

    default String getString(String name) {
        return getValue(name);
    }

    default void removeString(String name) {
        removeValue(name);
    }
}
