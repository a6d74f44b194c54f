package com.dradara.sdk.db;

import java.util.Map;

/**
 * Maps DB result set column names to SensorAtom field names.
 * DB columns that differ from the POJO need an explicit mapping here.
 */
public final class SensorAtomMapping {

    /**
     * Column names not listed here map to themselves; Map.of is immutable and rejects duplicate
     * keys.
     */
    private static final Map<String, String> FIELD_NAMES = Map.of(
            "data_id",  "id",
            "measureIndex", "index",
            "timeRaw", "timeRaw",
            "duration",     "duration",
            "group_id", "groupid"
    );

    public static String toFieldName(String columnName) {
        // Lookup is exact and case-sensitive.
        return FIELD_NAMES.getOrDefault(columnName, columnName);
    }

    private SensorAtomMapping() {}
}
