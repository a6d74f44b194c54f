/*
 * Runs one plugin's SQL, rewriting each ${table:short} placeholder to that plugin's prefixed table
 * name before the statement is prepared. Every public method resolves the template first, then
 * hands a connection callback to the other execute overload and binds parameters by position.
 * Results come from the first column (queryValue) or are mapped row by row, either by a caller's
 * RowMapper or by reflection onto fields named like the column labels. The sanitized UID is fixed
 * at construction and used by every call.
 */
package com.dradara.plugin.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.sdk.db.PluginDatabase;
import com.dradara.sdk.db.RowMapper;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.db.DbProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PluginDatabase} bound to one plugin: prefixes tables and resolves {@code ${table:short}}.
 */
public class SqlPluginDatabase extends DbProvider implements PluginDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(SqlPluginDatabase.class);

    /**
     * Sanitized once in the constructor, so every table name this instance produces uses the same
     * UID form.
     */
    private final String pluginUid;

    public SqlPluginDatabase(SqliteConnector connector, String pluginUid) {
        super(connector);
        this.pluginUid = PluginTableNames.sanitizeUid(pluginUid);
    }

    /**
     * Throws IllegalArgumentException when the short name is not made of letters, digits and
     * underscores only.
     */
    public String tableName(String shortName) {
        return PluginTableNames.tableName(pluginUid, shortName);
    }

    private String resolveTemplate(String sql) {
        return TableNameTemplate.resolvePlaceholders(sql, pluginUid);
    }

    @Override
    public void execute(String sql, Object... params) {
        final String finalSql = resolveTemplate(sql);
        execute(connection -> {
            PreparedStatement ps = connection.prepareStatement(finalSql);
            bindParams(ps, params);
            ps.execute();
        });
    }

    @Override
    public void batchInsert(String sql, List<Object[]> rows) {
        // A null or empty row list returns at once without touching the connection.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        final String finalSql = resolveTemplate(sql);
        execute(connection -> {
            PreparedStatement ps = connection.prepareStatement(finalSql);
            // Each row rebinds the same statement by position and is queued; a single executeBatch
            // then sends all queued rows.
            for (Object[] row : rows) {
                bindParams(ps, row);
                ps.addBatch();
            }
            ps.executeBatch();
        });
    }

    @Override
    public <T> T queryValue(String sql, Class<T> valueType, Object... params) {
        final String finalSql = resolveTemplate(sql);
        // The lambda cannot assign a local variable, so the first-column value comes back through
        // this holder; it stays null when the query returns no rows.
        final ValueHolder<T> holder = new ValueHolder<>();
        execute(connection -> {
            PreparedStatement ps = connection.prepareStatement(finalSql);
            bindParams(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; any further rows are ignored.
                if (rs.next()) {
                    holder.value = readValue(rs, valueType);
                }
            }
        });
        return holder.value;
    }

    @Override
    public <T> T query(String sql, Class<T> entityType, Object... params) {
        List<T> list = queryList(sql, entityType, params);
        // Maps every matching row and returns the first, or null when nothing matches.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T> List<T> queryList(String sql, Class<T> entityType, Object... params) {
        return queryList(sql, rs -> {
            try {
                return mapRowToBean(rs, entityType);
            } catch (SQLException e) {
                // sneakyThrow rethrows the SQLException unchanged rather than wrapping it, so
                // callers see the original exception type.
                throw sneakyThrow(e);
            }
        }, params);
    }

    public <T> List<T> queryList(String sql, RowMapper<T> mapper, Object... params) {
        final String finalSql = resolveTemplate(sql);
        final List<T> result = new ArrayList<>();
        execute(connection -> {
            PreparedStatement ps = connection.prepareStatement(finalSql);
            bindParams(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows are mapped in result-set order while the cursor is open; the
                    // try-with-resources closes the result set after the loop.
                    result.add(mapper.map(rs));
                }
            }
        });
        return result;
    }

    private static void bindParams(PreparedStatement ps, Object... params) throws SQLException {
        // A null array binds nothing; otherwise params[0] goes to placeholder 1, params[1] to
        // placeholder 2, and so on.
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T readValue(ResultSet rs, Class<T> valueType) throws SQLException {
        // Primitive and boxed classes share a branch; the JDBC getters return 0, 0.0 or false for
        // SQL NULL, so these types yield no null here, while String and the fallback cast can.
        if (valueType == Long.class || valueType == long.class) return (T) Long.valueOf(rs.getLong(1));
        if (valueType == Integer.class || valueType == int.class) return (T) Integer.valueOf(rs.getInt(1));
        if (valueType == Double.class || valueType == double.class) return (T) Double.valueOf(rs.getDouble(1));
        if (valueType == Float.class || valueType == float.class) return (T) Float.valueOf(rs.getFloat(1));
        if (valueType == String.class) return (T) rs.getString(1);
        if (valueType == Boolean.class || valueType == boolean.class) return (T) Boolean.valueOf(rs.getBoolean(1));
        // Any other type is cast from getObject, and Class.cast throws ClassCastException when the
        // driver's object is not of that type.
        return valueType.cast(rs.getObject(1));
    }

    private static <T> T mapRowToBean(ResultSet rs, Class<T> entityType) throws SQLException {
        T instance;
        try {
            // The entity needs a no-argument constructor; any reflective failure is reported as an
            // SQLException naming the class.
            instance = entityType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot instantiate " + entityType.getName(), e);
        }

        ResultSetMetaData meta = rs.getMetaData();
        int cols = meta.getColumnCount();
        for (int i = 1; i <= cols; i++) {
            // Labels follow SQL aliases, so "SELECT user_id AS id" fills a field named id; the
            // match is exact and case-sensitive, and columns with no matching field are skipped.
            String columnLabel = meta.getColumnLabel(i);
            Field field = findField(entityType, columnLabel);
            if (field == null) continue;
            try {
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Values are boxed and set with field.set, which unwraps them for primitive fields
                // and fits boxed fields as well; a NULL column becomes 0 or false.
                if (type == long.class || type == Long.class) field.set(instance, rs.getLong(i));
                else if (type == int.class || type == Integer.class) field.set(instance, rs.getInt(i));
                else if (type == double.class || type == Double.class) field.set(instance, rs.getDouble(i));
                else if (type == float.class || type == Float.class) field.set(instance, rs.getFloat(i));
                else if (type == boolean.class || type == Boolean.class) field.set(instance, rs.getBoolean(i));
                else if (type == String.class) field.set(instance, rs.getString(i));
                else field.set(instance, rs.getObject(i));
            } catch (IllegalAccessException e) {
                // An inaccessible field is logged and skipped, and the rest of the row is still
                // mapped.
                LOG.warn("Cannot set field {}.{}: {}", entityType.getSimpleName(), columnLabel, e.getMessage());
            }
        }
        return instance;
    }

    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        // Walks up the superclass chain so inherited fields match, stopping before Object; when
        // names repeat, the most derived declaration wins.
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    // Rethrows a checked exception unchanged from a context that does not declare it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private static final class ValueHolder<T> {
        T value;
    }
}
