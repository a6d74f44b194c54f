package com.dradara.sdk.db;

import com.dradara.sdk.data.SensorAtom;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Rule controlling whether a query result is cached and how.
 */
public abstract class DataCacheRule {

    public abstract boolean isCached(DataParams params, DataCacheStorage cache);

    public abstract Object getFromCache(DataParams params, DataCacheStorage cache);

    public abstract void store(DataParams params, Object result, DataCacheStorage cache);

    /**
     * Cache by sensorId + time range.
     * Cache is valid when the requested time falls within the cached atom's time range.
     */
    public static DataCacheRule byTimeRange() {
        return new DataCacheRule() {

            @Override
            public boolean isCached(DataParams params, DataCacheStorage cache) {
                // Keyed on sensorId alone, so each sensor holds one cached atom; a hit needs the
                // requested time to fall inside that atom's range. A missing sensorId or time
                // throws NullPointerException.
                Object cached = cache.get("atom:" + ((Number) params.get("sensorId")).longValue());
                // A missing entry or a non-atom value, such as a list stored by a list manager,
                // counts as a miss.
                if (!(cached instanceof SensorAtom atom)) return false;
                long t = ((Number) params.get("time")).longValue();
                return atom.isTimeRange(t);
            }

            @Override
            public Object getFromCache(DataParams params, DataCacheStorage cache) {
                // Returns the whole atom for the sensor; callers that need it tied to the
                // requested time must copy it.
                return cache.get("atom:" + ((Number) params.get("sensorId")).longValue());
            }

            @Override
            public void store(DataParams params, Object result, DataCacheStorage cache) {
                // Overwrites the previous atom for this sensor, so only the latest range queried
                // stays cached.
                cache.put("atom:" + ((Number) params.get("sensorId")).longValue(), result);
            }
        };
    }

    /** Cache by all parameter values (exact match). */
    public static DataCacheRule byParams() {
        return new DataCacheRule() {

            @Override
            public boolean isCached(DataParams params, DataCacheStorage cache) {
                // The key is the map's hash only, so the stored parameters are compared as well;
                // a different parameter set with the same hash counts as a miss.
                Object cached = cache.get("p:" + params.getAll().hashCode());
                return cached instanceof Map.Entry<?, ?> e && params.getAll().equals(e.getKey());
            }

            @Override
            public Object getFromCache(DataParams params, DataCacheStorage cache) {
                Object cached = cache.get("p:" + params.getAll().hashCode());
                return cached instanceof Map.Entry<?, ?> e && params.getAll().equals(e.getKey())
                        ? e.getValue() : null;
            }

            @Override
            public void store(DataParams params, Object result, DataCacheStorage cache) {
                cache.put("p:" + params.getAll().hashCode(),
                        new AbstractMap.SimpleImmutableEntry<Object, Object>(params.getAll(), result));
            }
        };
    }

    /** No caching — every call fetches from the database. */
    public static DataCacheRule none() {
        return new DataCacheRule() {

            // Never caches, so the query always runs.
            @Override
            public boolean isCached(DataParams params, DataCacheStorage cache) { return false; }

            @Override
            public Object getFromCache(DataParams params, DataCacheStorage cache) { return null; }

            @Override
            public void store(DataParams params, Object result, DataCacheStorage cache) {}
        };
    }
}
