package org.cydebex.core.state;

import java.util.HashMap;

/**
 * Простое кэширование данных
 */
public class SimpleCache<T> {

    private static final int DEFAULT_MAX_SIZE = 256;
    private final HashMap<String, T> mTable = new HashMap<>();
    private final int mMaxSize;

    public SimpleCache(int maxSize) {
        super();
        mMaxSize = maxSize;
    }

    public SimpleCache() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Сохранить данные в кеше
     *
     * @param key   String
     * @param value Object
     */
    public void set(String key, T value) {
        // Clears everything once full, even when the key is already present and would only be
        // overwritten.
        if (mTable.size() >= mMaxSize) {
            mTable.clear();
        }

        mTable.put(key, value);
    }

    /**
     * Получить данные из кеша
     *
     * @param key String
     * @return Object
     */
    public T get(String key) {
        return mTable.get(key);
    }

    /**
     * Очистить кеш
     */
    public void clear() {
        mTable.clear();
    }
}
