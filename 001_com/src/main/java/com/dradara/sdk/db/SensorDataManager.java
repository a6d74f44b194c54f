/*
 * Loads a single atom for a sensor at a point in time. queryAtom passes sensorId and time to
 * DataManager.query; these are the names used by the generated SQL markers and read by the default
 * byTimeRange rule. mapResult fills one atom from the first row by reflection. When the class
 * allows, queryAtom rebuilds the returned atom for the requested time. The Builder supplies the
 * SQL and defaults to time-range caching.
 */
package com.dradara.sdk.db;

import com.dradara.sdk.data.SensorAtom;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.cydebex.core.db.DbProvider;

/**
 * DataManager for single-atom results — query returns one SensorAtom.
 * SQL result columns are auto-mapped to atom fields by name.
 */
public class SensorDataManager<A extends SensorAtom> extends DataManager {

    private final Class<A> atomClass;

    protected SensorDataManager(String name, Class<A> atomClass,
                                String sql, DataCacheRule cacheRule,
                                int cacheCapacity) {
        super(name, sql, cacheRule, cacheCapacity);
        this.atomClass = atomClass;
    }

    public Class<A> getAtomClass() {
        return atomClass;
    }

    public A queryAtom(long sensorId, long time, DbProvider dbProvider) {
        // A cache hit returns the stored atom, which may have been loaded for another time within
        // its range; the two-argument constructor below binds the result to the requested time.
        Object result = query(DataParams.of("sensorId", sensorId).set("time", time), dbProvider);
        if (result == null) {
            return null;
        }
        // Throws ClassCastException if the cache rule or mapResult hands back something that is
        // not a SensorAtom.
        SensorAtom atom = (SensorAtom) result;
        try {
            // copy of the cached atom bound to the requested time
            return (A) atomClass.getDeclaredConstructor(atomClass, long.class).newInstance(atom, time);
        } catch (Exception e) {
            // Without an (atomClass, long) constructor, or if it throws, the result object itself
            // is returned; on a hit that is the instance held in the cache.
            return (A) atom;
        }
    }

    @Override
    protected Object mapResult(ResultSet rs) throws SQLException {
        // Only the first row is used. No row returns null, which query does not cache.
        if (!rs.next()) {
            return null;
        }
        try {
            // Any reflection failure, including IllegalAccessException from field.set, abandons
            // the atom and returns null.
            A atom = atomClass.getDeclaredConstructor().newInstance();
            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            for (int i = 1; i <= colCount; i++) {
                // SensorAtomMapping renames columns such as measureIndex to index and group_id to
                // groupid; other names pass through unchanged.
                String fieldName = SensorAtomMapping.toFieldName(metaData.getColumnName(i));
                try {
                    Field field = findField(atomClass, fieldName);
                    if (field == null) continue;
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    // SQL NULL reads as 0; values are boxed and set through field.set,
                    // which unwraps them for primitive fields.
                    if (type == long.class || type == Long.class) {
                        field.set(atom, rs.getLong(i));
                    } else if (type == int.class || type == Integer.class) {
                        field.set(atom, rs.getInt(i));
                    } else if (type == double.class || type == Double.class) {
                        field.set(atom, rs.getDouble(i));
                    } else if (type == float.class || type == Float.class) {
                        field.set(atom, rs.getFloat(i));
                    } else if (type == String.class) {
                        // String is the last case handled; fields of other types keep their
                        // constructed value.
                        field.set(atom, rs.getString(i));
                    }
                } catch (NoSuchFieldException ignored) {
                    // column has no matching field — skip
                }
            }
            return atom;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Searches the class, then its superclasses, stopping before Object; null means no field
        // of that name exists anywhere in the chain.
        while (clazz != null && clazz != Object.class) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    public static class Builder<A extends SensorAtom> {
        private final String name;
        private final Class<A> atomClass;
        private String sql;
        private String table;
        private String where;
        /**
         * Caches by sensor and time range under the key atom:<sensorId>, with 16 entries. A query
         * for sensor 42 at time t is served from the cache when the atom stored under atom:42
         * reports isTimeRange(t).
         */
        private DataCacheRule cacheRule = DataCacheRule.byTimeRange();
        private int cacheSize = 16;

        public Builder(String name, Class<A> atomClass) {
            this.name = name;
            this.atomClass = atomClass;
        }

        public Builder<A> sql(String sql) {
            this.sql = sql;
            return this;
        }

        public Builder<A> table(String tableName) {
            this.table = tableName;
            return this;
        }

        public Builder<A> where(String whereClause) {
            this.where = whereClause;
            return this;
        }

        /** Auto-generate query: measurement active at the given time for a sensor. */
        public Builder<A> byTime() {
            // Uses table and where as set so far, so both must be given before this call; a
            // missing table throws IllegalStateException.
            this.sql = SensorQueries.buildByTimeSql(table, where);
            return this;
        }

        /** Auto-generate query: last value for a sensor (by timeRaw descending). */
        public Builder<A> last() {
            this.sql = SensorQueries.buildLastSql(table, where);
            return this;
        }

        public Builder<A> cache(DataCacheRule rule) {
            this.cacheRule = rule;
            return this;
        }

        public Builder<A> cacheSize(int size) {
            this.cacheSize = size;
            return this;
        }

        public SensorDataManager<A> build() {
            return new SensorDataManager<>(name, atomClass, sql, cacheRule, cacheSize);
        }
    }
}
