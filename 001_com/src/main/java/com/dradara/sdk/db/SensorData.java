/*
 * Holds one mapped row: time and duration taken from the timeRaw and duration columns, plus every
 * column value by name.
 */
package com.dradara.sdk.db;

import java.util.Map;

/**
 * Universal result for data tables.
 * Contains time and duration,
 * plus arbitrary <field, value> map from user SQL.
 */
public class SensorData {

    public final long time;
    public final long duration;
    private final Map<String, Object> values;

    public SensorData(long time, long duration, Map<String, Object> values) {
        this.time = time;
        this.duration = duration;
        this.values = values;
    }

    /**
     * A missing name or an SQL NULL value makes the numeric getters throw NullPointerException. A
     * non-numeric value throws ClassCastException, as getString does for a non-String value.
     */
    public long getLong(String name) {
        return ((Number) values.get(name)).longValue();
    }

    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        return values.get(name);
    }
}
