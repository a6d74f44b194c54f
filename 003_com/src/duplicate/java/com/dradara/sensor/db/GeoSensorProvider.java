/*
 * Stores each geo sensor's bounding box in sensors_geo as four corner coordinates, keyed by the
 * sensor id. TableProvider supplies the connector, the table name and a delete by sensor id. The
 * insert and update here each run one prepared statement on a Connection the caller provides. A
 * GeoDataDao for the sensor's data rows is created on first use and kept, and delete uses it to
 * clear those rows after removing the geo row.
 */
package com.dradara.sensor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

import com.dradara.geo.state2.LonLatBounds;
import com.dradara.project.model.BaseSource;
import com.dradara.project.model.GeoRecord;
import com.dradara.desktop.model.GeoSensor;
import com.dradara.desktop.model.Sensor;

public final class GeoSensorProvider extends TableProvider<GeoRecord, GeoSensor> {
    public static final String TABLE = "sensors_geo";

    /**
     * Builds the GeoDataDao from this provider's connector on the first call and stores it in
     * dataProvider, so later calls, including the one in delete, get that same instance.
     */
    public final GeoDataDao nullRow() {
        GeoDataDao result = this.dataProvider;
        if (result != null) {
            return result;
        } else {
            this.dataProvider = new GeoDataDao(this.getDbConnector());
            return this.dataProvider;
        }
    }

    private GeoDataDao dataProvider;

    public GeoSensorProvider(DbConnector connector) {
        super(connector, TABLE);
    }


    private static GeoSensor newGeoRecord() {
        return new GeoSensor();
    }

    private static GeoRecord wrapOwner(BaseSource source) {
        return new GeoRecord(source);
    }

    /**
     * Parameters follow the column list: 1 is the record id, 2 and 3 are the min corner's lat and
     * lon, and 4 and 5 are the max corner's lat and lon.
     */
    private void insertGeoRow(Connection connection, GeoRecord row) throws SQLException {
        PreparedStatement ps;
        ps = connection.prepareStatement("INSERT INTO " + this.getTableName() + "(" + Sensor.sensorIdKey
                + ",latMin,lonMin,latMax,lonMax) VALUES (?,?,?,?,?) ");
        statementSetValue(ps, 1, Long.valueOf(row.getId()));
        statementSetValue(ps, 2, Double.valueOf(row.getBounds().getMin().getLat()));
        statementSetValue(ps, 3, Double.valueOf(row.getBounds().getMin().getLon()));
        statementSetValue(ps, 4, Double.valueOf(row.getBounds().getMax().getLat()));
        statementSetValue(ps, 5, Double.valueOf(row.getBounds().getMax().getLon()));
        ps.execute();
    }

    /**
     * The WHERE id is the last placeholder, so the four bounds take positions 1 to 4 in the same
     * order as the insert and the id takes position 5.
     */
    private static void updateGeoRow(Connection connection, GeoRecord row) throws SQLException {
        PreparedStatement ps;
        ps = connection.prepareStatement(" UPDATE sensors_geo SET " +
                " latMin=?,lonMin=?,latMax=?,lonMax=? WHERE " + Sensor.sensorIdKey
                + "=?");
        statementSetValue(ps, 1, Double.valueOf(row.getBounds().getMin().getLat()));
        statementSetValue(ps, 2, Double.valueOf(row.getBounds().getMin().getLon()));
        statementSetValue(ps, 3, Double.valueOf(row.getBounds().getMax().getLat()));
        statementSetValue(ps, 4, Double.valueOf(row.getBounds().getMax().getLon()));
        ps.setLong(5, row.getId());
        ps.execute();
    }

    @Override
    public final void delete(Sensor sensor) {
        super.delete(sensor);
        this.nullRow().deleteSensorData(sensor);
    }

    private static void checkEmpty(LonLatBounds rect) {
        if (rect.isEmpty()) {
            return;
        }
    }

    @Override
    public final void update(Connection connection, GeoRecord r1) throws SQLException {
        updateGeoRow(connection, r1);
    }

    @Override
    public final void insert(Connection connection, GeoRecord r1) throws SQLException {
        insertGeoRow(connection, r1);
    }

    @Override
    public final GeoRecord createRow(BaseSource owner) {
        return new GeoRecord(owner);
    }

    @Override
    protected final GeoSensor createMeta() {
        return new GeoSensor();
    }
}
