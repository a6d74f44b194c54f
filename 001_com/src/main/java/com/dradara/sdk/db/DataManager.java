/*
 * Runs one SQL template per manager. query first asks the cache rule for a hit. Otherwise
 * executeSQL rewrites each {name} marker into a JDBC ?, collects the parameter values in the same
 * order, binds them through DbProvider and hands the result set to mapResult, which subclasses
 * override. Non-null results are stored back through the rule, so the rule and this manager's own
 * DataCacheStorage decide what later calls reuse.
 */
package com.dradara.sdk.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cydebex.core.db.DbProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for data managers.
 * Stores a SQL template with {NAME} parameters, converts them to JDBC ?,
 * executes via DbProvider and maps the result set.
 */
public class DataManager {

    private static final Pattern placeholderPattern = Pattern.compile("\\{(\\w+)\\}");
    /**
     * Read once when the class loads, from the system property dradara.osm.debug; when true, query
     * and executeSQL log parameters, the rewritten SQL and the result's shape.
     */
    private static final boolean debugEnabled =
            Boolean.getBoolean("dradara.osm.debug");
    private static final Logger log = LoggerFactory.getLogger(DataManager.class);

    private final String name;
    private final String sql;
    private final DataCacheRule cacheRule;
    private final DataCacheStorage cache;

    protected DataManager(String name, String sql, DataCacheRule cacheRule,
                          int cacheCapacity) {
        this.name = name;
        this.sql = sql;
        this.cacheRule = cacheRule;
        this.cache = new DataCacheStorage(cacheCapacity);
    }

    public String getName() {
        return name;
    }

    public DataCacheStorage getCache() {
        return cache;
    }

    /**
     * Execute the query against the database and return the mapped result.
     */
    public Object query(DataParams params, DbProvider dbProvider) {
        // A hit returns the cached object without touching the database; isCached and getFromCache
        // see the same params and storage.
        if (cacheRule.isCached(params, cache)) {
            return cacheRule.getFromCache(params, cache);
        }
        Object result = executeSQL(params, dbProvider);
        if (debugEnabled) {
            log.info("[OSM|QUERY_RESULT]"
                    + " manager={} result={}",
                    name,
                    result == null ? "null" : result instanceof List<?> ? "list:" + ((List<?>) result).size() : result.getClass().getSimpleName());
        }
        // Null means no row was found, so empty lookups are never cached and reach the database on
        // every call.
        if (result != null) {
            cacheRule.store(params, result, cache);
        }
        return result;
    }

    protected Object executeSQL(DataParams params, DbProvider dbProvider) {
        // Build ordered parameter list by scanning SQL template (not relying on Map ordering)
        List<Object> orderedValues = new ArrayList<>();
        Matcher m = placeholderPattern.matcher(sql);
        StringBuilder sb = new StringBuilder();
        // Values follow the markers' order in the SQL, so a marker used twice is bound twice. The
        // byTime template with {sensorId}, {time}, {time} becomes three ? with the list [sensorId,
        // time, time]. A marker with no matching parameter binds null.
        while (m.find()) {
            String markerName = m.group(1);
            m.appendReplacement(sb, "?");
            Object val = params.get(markerName);
            orderedValues.add(val);
            if (debugEnabled) {
                log.info("[OSM|SQL_PARAM] marker={} value={} type={}",
                        markerName, val, val == null ? "null" : val.getClass().getSimpleName());
            }
        }
        m.appendTail(sb);
        final String jdbcSql = sb.toString();

        if (debugEnabled) {
            log.info("[OSM|SQL_EXEC] sql={} params={}",
                    jdbcSql, orderedValues);
        }

        // The lambda cannot assign a local variable, so this one-element array carries the mapped
        // result out of the callback.
        final Object[] holder = new Object[1];

        dbProvider.execute((Connection connection) -> {
            try (PreparedStatement ps = connection.prepareStatement(jdbcSql)) {
                for (int i = 0; i < orderedValues.size(); i++) {
                    bindParam(ps, i + 1, orderedValues.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    holder[0] = mapResult(rs);
                }
            }
        });

        return holder[0];
    }

    protected Object mapResult(ResultSet rs) throws SQLException {
        // Only the first row is read; an empty result returns null.
        if (!rs.next()) {
            return null;
        }
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        Map<String, Object> cols = new LinkedHashMap<>();
        // These stay 0 when the column is absent or not numeric, and become SensorData's time and
        // duration.
        long timeRaw = 0;
        long duration = 0;
        for (int i = 1; i <= colCount; i++) {
            String colName = meta.getColumnName(i);
            Object val = rs.getObject(i);
            cols.put(colName, val);
            if ("timeRaw".equals(colName) && val instanceof Number n) timeRaw = n.longValue();
            if ("duration".equals(colName) && val instanceof Number n) duration = n.longValue();
        }
        return new SensorData(timeRaw, duration, cols);
    }

    /**
     * Parameter indexes are 1-based. Null is bound with setNull, and any type not listed, Float
     * for one, goes to setObject.
     */
    private static void bindParam(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof Long l) {
            DbProvider.statementSetValue(ps, index, l);
        } else if (value instanceof Integer i) {
            DbProvider.statementSetValue(ps, index, i);
        } else if (value instanceof Double d) {
            DbProvider.statementSetValue(ps, index, d);
        } else if (value instanceof String s) {
            DbProvider.statementSetValue(ps, index, s);
        } else if (value instanceof Boolean b) {
            DbProvider.statementSetValue(ps, index, b);
        } else if (value == null) {
            ps.setNull(index, java.sql.Types.NULL);
        } else {
            ps.setObject(index, value);
        }
    }

    public void clearCache() {
        cache.clear();
    }

    public static class Builder {
        private final String name;
        private String sql;
        /**
         * The default rule caches nothing, so each query reaches the database.
         */
        private DataCacheRule cacheRule = DataCacheRule.none();
        private int cacheSize = 16;

        public Builder(String name) {
            this.name = name;
        }

        public Builder sql(String sql) {
            this.sql = sql;
            return this;
        }

        public Builder cache(DataCacheRule rule) {
            this.cacheRule = rule;
            return this;
        }

        public Builder cacheSize(int size) {
            this.cacheSize = size;
            return this;
        }

        public DataManager build() {
            return new DataManager(name, sql, cacheRule, cacheSize);
        }
    }
}
