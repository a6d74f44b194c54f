package com.dradara.sdk.db;

/**
 * Builds SQL queries for SensorDataManager / SensorDataListManager
 * when using .byTime() or .last() shortcuts.
 */
final class SensorQueries {

    /**
     * Builds a SQL query to get the last atom (timeRaw descending).
     * Returns at most 1 row.
     */
    static String buildLastSql(String table, String whereClause) {
        requireTable(table, "last()");
        // The where clause is inserted as raw SQL after the sensor filter; any {NAME} markers in
        // it become bound parameters later.
        String extra = whereClause != null ? "  AND (" + whereClause + ")\n" : "";
        // The query keeps {sensorId} for DataManager to turn into a bound parameter; only the
        // table name and the where clause are inserted as text.
        return String.format(
                "SELECT * FROM %s\n"
                + "WHERE sensor_id = {sensorId}\n"
                + "%s"
                + "  ORDER BY timeRaw DESC\n"
                + "LIMIT 1\n",
                table, extra
        );
    }

    /**
     * Builds a SQL query to get the atom active at a given time.
     * Returns at most 1 row.
     */
    static String buildByTimeSql(String table, String whereClause) {
        requireTable(table, "byTime()");
        String extra = whereClause != null ? "  AND (" + whereClause + ")\n" : "";
        // Matches the half-open range [timeRaw, timeRaw + duration). For example, timeRaw 100 and
        // duration 50 match times 100 to 149, but not 150.
        return String.format(
                "SELECT * FROM %s\n"
                + "WHERE sensor_id = {sensorId}\n"
                + "%s"
                + "  AND timeRaw <= {time}\n"
                + "  AND {time} < (timeRaw + duration)\n"
                + "LIMIT 1\n",
                table, extra
        );
    }

    private static void requireTable(String table, String method) {
        // Fails when the shortcut is called, not at build(), so table() must come first.
        if (table == null || table.isBlank()) {
            throw new IllegalStateException(
                    "SensorDataManager." + method + " requires table(...) to be set"
            );
        }
    }

    private SensorQueries() {}
}
