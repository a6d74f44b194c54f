/*
 * Maps every row of a query into a new instance of the atom class and returns them as a list.
 * Column names are translated once per result through SensorAtomMapping. Each value is then
 * written by reflection into the field of that name, found on the class or a superclass. The
 * Builder either takes raw SQL or generates it from the table and an optional where clause.
 */
package com.dradara.sdk.db;

import com.dradara.sdk.data.SensorAtom;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DataManager for list results — query returns List<T> of SensorAtom.
 * SQL result columns are auto-mapped to T fields by name.
 */
public class SensorDataListManager<A extends SensorAtom> extends DataManager {

    private final Class<A> atomClass;

    protected SensorDataListManager(String name, Class<A> atomClass,
                                     String sql, DataCacheRule cacheRule,
                                     int cacheCapacity) {
        super(name, sql, cacheRule, cacheCapacity);
        this.atomClass = atomClass;
    }

    @Override
    protected Object mapResult(ResultSet rs) throws SQLException {
        // An empty result yields an empty list rather than null, so DataManager.query still hands
        // it to the cache rule for storing.
        List<A> list = new ArrayList<>();
        var metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();
        String[] fieldNames = new String[colCount];
        // JDBC columns are 1-based while the array is 0-based. For example, column data_id becomes
        // field name id.
        for (int i = 0; i < colCount; i++) {
            String colName = metaData.getColumnName(i + 1);
            fieldNames[i] = SensorAtomMapping.toFieldName(colName);
        }
        while (rs.next()) {
            try {
                // Needs a no-argument constructor. If construction fails, or a field set throws
                // IllegalAccessException, the outer catch drops the whole row and moves on to the
                // next.
                A atom = atomClass.getDeclaredConstructor().newInstance();
                for (int i = 0; i < colCount; i++) {
                    try {
                        Field field = findField(atomClass, fieldNames[i]);
                        // findField returns null rather than throwing, so unmatched columns end
                        // here.
                        if (field == null) continue;
                        field.setAccessible(true);
                        Class<?> type = field.getType();
                        // Fields of any type not listed below, such as boolean, keep their
                        // constructed value.
                        if (type == long.class || type == Long.class) {
                            // field.set accepts the boxed value for both primitive and wrapper
                            // fields.
                            field.set(atom, rs.getLong(i + 1));
                        } else if (type == int.class || type == Integer.class) {
                            field.set(atom, rs.getInt(i + 1));
                        } else if (type == double.class || type == Double.class) {
                            field.set(atom, rs.getDouble(i + 1));
                        } else if (type == float.class || type == Float.class) {
                            field.set(atom, rs.getFloat(i + 1));
                        } else if (type == String.class) {
                            field.set(atom, rs.getString(i + 1));
                        }
                    } catch (NoSuchFieldException ignored) {
                        // column has no matching field — skip
                    }
                }
                list.add(atom);
            } catch (ReflectiveOperationException ignored) {
                // atom construction failed — skip row
            }
        }
        return list;
    }

    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Walks up from the atom class so inherited fields are found; the nearest declaration
        // wins.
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
        private DataCacheRule cacheRule = DataCacheRule.none();
        /**
         * The defaults are no caching and a storage of 4 entries.
         */
        private int cacheSize = 4;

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

        /** Auto-generate query: measurements active at the given time for a sensor. */
        public Builder<A> byTime() {
            // Reads table and where as they are now, so table(...) and where(...) must be called
            // first; with no table it throws IllegalStateException. A later sql(...) replaces the
            // generated text.
            this.sql = SensorQueries.buildByTimeSql(table, where);
            return this;
        }

        /** Auto-generate query: last value for a sensor (by timeRaw descending). */
        public Builder<A> last() {
            // The same call-order rule applies as for byTime. This SQL uses only {sensorId}, so
            // time need not be set.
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

        public SensorDataListManager<A> build() {
            return new SensorDataListManager<>(name, atomClass, sql, cacheRule, cacheSize);
        }
    }
}
