package com.dradara.sdk.db;

import java.util.List;

/**
 * Database API provided to plugins.
 * All operations use SQL + parameters passed explicitly by the plugin.
 */
public interface PluginDatabase {

    /**
     * Builds a full table name from the given suffix.
     */
    String tableName(String suffix);

    /** Execute DDL or DML query. */
    void execute(String sql, Object... params);

    /** Batch insert. */
    void batchInsert(String sql, List<Object[]> paramsList);

    /** Query a single value. */
    <T> T queryValue(String sql, Class<T> type, Object... params);

    /** Query a single row. */
    <T> T query(String sql, Class<T> type, Object... params);

    /** Query a list of rows. */
    <T> List<T> queryList(String sql, Class<T> type, Object... params);

    /** Query a list of rows, map with RowMapper. */
    <T> List<T> queryList(String sql, RowMapper<T> mapper, Object... params);
}
