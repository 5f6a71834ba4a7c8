package com.prirera.dcbase.util;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.SimpleCacheUtil: only the members this service calls.
 * Memoises into the caller's map: the value of a key is loaded once, a null value included.
 */
public class SimpleCacheUtil {

    public static <K, V> V cacheGet(Map<K, V> cache, K key, Supplier<V> loader) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        V value = loader.get();
        cache.put(key, value);
        return value;
    }
}
