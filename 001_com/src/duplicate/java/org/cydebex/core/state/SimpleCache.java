/*
 * Keeps string-keyed values in a map that is emptied completely once it reaches its capacity.
 */
package org.cydebex.core.state;

import java.util.HashMap;

public class SimpleCache<T> {

    private static final int DEFAULT_CAPACITY = 256;
    private final HashMap<String, T> cache = new HashMap<>();
    private final int capacity;

    public SimpleCache(int capacity) {
        this.capacity = capacity;
    }

    public SimpleCache() {
        this(DEFAULT_CAPACITY);
    }

    public void set(String key, T value) {
        // No single entry is evicted: with capacity 2, a third set clears both earlier entries and
        // leaves only the new one.
        if (cache.size() >= capacity) {
            cache.clear();
        }
        cache.put(key, value);
    }

    public T get(String key) {
        return cache.get(key);
    }

    public void clear() {
        cache.clear();
    }
}
