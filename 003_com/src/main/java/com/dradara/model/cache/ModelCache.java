/*
 * Caches models by local id in a map, guarded by synchronizing on that map; subclasses supply how
 * a model is loaded by id or reloaded from a given model. get returns a cached entry or loads and
 * stores one. getFresh compares the cached entry's update attribute with the caller's model and
 * reloads on a mismatch. New models pass through untouched and are never stored.
 */
package com.dradara.model.cache;

import java.util.HashMap;

import org.cydebex.core.model.IRowDateModel;

public abstract class ModelCache<T extends IRowDateModel> {
    private final HashMap<Long, T> cacheMap;

    private HashMap<Long, T> getCacheMap() {
        return cacheMap;
    }

    /**
     * This limit is checked only in getFresh: once the map holds 1024 entries, it is emptied
     * entirely before the lookup. get and loadAndCache add entries without this check.
     */
    private final static int MAX_SIZE = 1024;

    public ModelCache() {
        cacheMap = new HashMap<>();
    }

    public final void clear() {
        synchronized (cacheMap) {
            cacheMap.clear();
        }
    }

    public final void evict(Long modelId) {
        if (modelId == null) {
            return;
        }

        synchronized (cacheMap) {
            cacheMap.remove(modelId);
        }
    }

    /***
     * Загрузить актуальную модель по переданной
     * @param model модель объекта
     * @return загруженная модель или null
     */
    protected abstract T loadFresh(T model);

    private T refreshEntry(T model) {
        if (model == null) {
            return null;
        }

        if (model.isNew()) {
            return model;
        }

        // loadFresh runs while holding the lock, so other cache calls wait for it. A null result
        // keeps the given model as the cache entry.
        synchronized (cacheMap) {
            Long modelId = model.attrId().getLocalId();
            T cacheModel = loadFresh(model);
            if (cacheModel == null) {
                cacheModel = model;
            }

            cacheMap.remove(modelId);
            cacheMap.put(modelId, cacheModel);

            return cacheModel;
        }
    }

    private void evict(T model) {
        evict(model.attrId().getLocalId());
    }

    /***
     * Вернуть модель, обновив запись кэша, если время изменения
     * отличается от закэшированного
     * @param model модель объекта
     * @return переданная или заново загруженная модель
     */
    public final T getFresh(T model) {
        if (model == null) {
            return null;
        }
        if (model.isNew()) {
            return model;
        }

        synchronized (cacheMap) {
            if (cacheMap.size() >= MAX_SIZE) {
                // clear re-enters the same monitor, which Java allows for the thread already
                // holding it.
                clear();
            }

            T cacheModel = cacheMap.get(model.attrId().getLocalId());
            if (cacheModel == null) {
                return refreshEntry(model);
            }

            // On a match, the caller's model is returned rather than the cached one. Any
            // difference triggers a reload through refreshEntry.
            return cacheModel.attrTimed().attrUpdated().equals(model.attrTimed().attrUpdated())
                    ? model
                    : refreshEntry(model);
        }
    }

    /***
     * Загрузить модель объекта по локальному идентификатору
     */
    protected abstract T load(Long modelId);

    private T loadAndCache(Long modelId) {
        if (modelId == null || modelId < 1) {
            return null;
        }

        synchronized (cacheMap) {
            T cacheModel = load(modelId);

            // A failed load is not cached, so each later get calls load again for that id.
            if (cacheModel == null) {
                return null;
            }

            cacheMap.remove(modelId);
            cacheMap.put(modelId, cacheModel);

            return cacheModel;
        }
    }

    /***
     * Получить модель объекта из кэша или загрузить её
     */
    public final T get(Long modelId) {
        if (modelId == null || modelId < 1) {
            return null;
        }

        synchronized (cacheMap) {
            T cacheModel = cacheMap.get(modelId);
            if (cacheModel != null) {
                return cacheModel;
            }
            return loadAndCache(modelId);
        }
    }
}
