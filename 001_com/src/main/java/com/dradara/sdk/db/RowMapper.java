package com.dradara.sdk.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a single row of a ResultSet to a T object.
 */
@FunctionalInterface
public interface RowMapper<T> {
    /**
     * Called once per row; the caller moves the cursor.
     */
    T map(ResultSet rs) throws SQLException;
}
