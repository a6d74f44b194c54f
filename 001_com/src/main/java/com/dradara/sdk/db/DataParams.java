/*
 * Holds named query values in insertion order. set replaces the value of a repeated name and
 * returns this for chaining. getAll hands out the map itself, so changes made through it reach
 * this instance.
 */
package com.dradara.sdk.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for a data query.
 */
public class DataParams {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public static DataParams of(String name, Object value) {
        DataParams dp = new DataParams();
        dp.params.put(name, value);
        return dp;
    }

    public DataParams set(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public Object get(String name) {
        return params.get(name);
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public Map<String, Object> getAll() {
        return params;
    }
}
