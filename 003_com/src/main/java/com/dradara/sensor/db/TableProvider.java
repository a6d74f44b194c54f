/*
 * Base class for the per-sensor-type tables. It holds the table name each subclass passes in and
 * offers a delete and a lookup keyed by the sensor id column. Subclasses supply createRow and
 * createMeta, and may override insert and update, which take a caller's Connection. fillRecord
 * copies the row whose sensor id equals the meta's local id into that meta on the given
 * connection.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

import com.dradara.desktop.model.DistanceSensor;
import com.dradara.desktop.model.Sensor;

public abstract class TableProvider<S extends com.dradara.sensor.Sensor, M extends com.dradara.project.model.Sensor> extends DbProvider {
    private final String tableName;

    protected TableProvider(DbConnector connector, String tableName) {
        super(connector);
        this.tableName = tableName;
    }

    protected final String getTableName() {
        return this.tableName;
    }

    protected abstract M createMeta();

    public abstract S createRow(SourceNode owner);

    /**
     * The default does nothing, so a subclass that does not override it writes no row;
     * GeoSensorProvider overrides both insert and update.
     */
    public void insert(Connection connection, S row) throws SQLException {
    }

    public void update(Connection connection, S row) throws SQLException {
    }

    /**
     * Runs in its own execute call rather than on a caller's connection, and binds the sensor's
     * local id as the statement parameter.
     */
    public void delete(Sensor sensor) {
        this.execute((connection) -> {
            PreparedStatement stmt;
            stmt = connection.prepareStatement(" DELETE FROM " + this.tableName + " WHERE " + Sensor.sensorIdKey + "=?");
            stmt.setLong(1, sensor.getLocalId());
            stmt.execute();
        });
    }

    private String selectById(long id) {
        return " SELECT *  FROM " + this.tableName + " WHERE  " + Sensor.sensorIdKey + "=" + id + " LIMIT 1";
    }

    /**
     * Returns whatever fill reports about finding the row; LIMIT 1 means at most one row is copied
     * into meta.
     */
    public final boolean fillRecord(Connection connection, M meta) {
        long id = meta.getLocalId();
        String sql = " SELECT *  FROM " + this.tableName + " WHERE  " + Sensor.sensorIdKey + "=" + id + " LIMIT 1";
        if (meta instanceof DistanceSensor) {
            DistanceSensor distanceSensor = (DistanceSensor) meta;
        }
        return fill(connection, meta, sql);
    }

    private static com.dradara.sensor.Sensor nullRow() {
        return null;
    }
}
