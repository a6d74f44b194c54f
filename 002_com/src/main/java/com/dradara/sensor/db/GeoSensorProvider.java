/*
 * Stores geographic sensors in the sensors_geo table, one row per sensor holding the sensor id and
 * the min and max corners of its bounds. Inserts and updates write those corners as latMin,
 * lonMin, latMax and lonMax. Delete first removes the sensor row through the base class, then
 * removes that sensor's rows through a GeoDataDao built on first use. The base class supplies the
 * table name, the execute and fill helpers and the load path, while this class supplies the
 * concrete factories and SQL.
 */
package com.dradara.sensor.db;

import com.dradara.map.state.geo.LonLatBounds;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

public class GeoSensorProvider extends SensorProvider<GeoSensor, com.dradara.project.model.GeoSensor> {

    public static final String TABLE_NAME = "sensors_geo";

    public GeoSensorProvider(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private GeoDataDao geoSensorDataDb;

    /**
     * The DAO is built on the first call with this provider's connector, then the same instance is
     * returned on later calls.
     */
    public GeoDataDao getGeoSensorDataDb() {
        if (geoSensorDataDb != null) {
            return geoSensorDataDb;
        }
        return geoSensorDataDb = new GeoDataDao(getDbConnector());
    }

    @Override
    protected final com.dradara.project.model.GeoSensor createAtom() {
        return new com.dradara.project.model.GeoSensor();
    }

    @Override
    public final GeoSensor createSensor(SourceNode source) {
        return new GeoSensor(source);
    }

    @Override
    public final void insert(Connection connection, GeoSensor sensor) throws SQLException {
        // getTableName() gives sensors_geo here because the constructor passes TABLE_NAME.
        // Placeholder 1 is the sensor id, 2 and 3 are the min corner's lat and lon, and 4 and 5
        // are the max corner's lat and lon.
        PreparedStatement ps = connection.prepareStatement(""
                .concat("INSERT INTO " + getTableName())
                .concat("(").concat(com.dradara.project.model.Sensor.idColumn).concat(",latMin,lonMin,latMax,lonMax)")
                .concat(" VALUES (?,?,?,?,?) ")
        );
        statementSetValue(ps, 1, sensor.getId());
        statementSetValue(ps, 2, sensor.getBounds().getMin().getLat());
        statementSetValue(ps, 3, sensor.getBounds().getMin().getLon());

        statementSetValue(ps, 4, sensor.getBounds().getMax().getLat());
        statementSetValue(ps, 5, sensor.getBounds().getMax().getLon());

        ps.execute();
    }

    @Override
    public final void update(Connection connection, GeoSensor sensor) throws SQLException {
        // The id placeholder comes last because the WHERE clause follows the four SET columns, so
        // index 5 carries the sensor id and 1 to 4 carry the bounds in the same order as insert.
        PreparedStatement ps = connection.prepareStatement(""
                .concat(" UPDATE " + TABLE_NAME + " SET ")
                .concat(" latMin=?,lonMin=?,latMax=?,lonMax=?")
                .concat(" WHERE ").concat(com.dradara.project.model.Sensor.idColumn).concat("=?")
        );
        statementSetValue(ps, 1, sensor.getBounds().getMin().getLat());
        statementSetValue(ps, 2, sensor.getBounds().getMin().getLon());

        statementSetValue(ps, 3, sensor.getBounds().getMax().getLat());
        statementSetValue(ps, 4, sensor.getBounds().getMax().getLon());

        ps.setLong(5, sensor.getId());
        ps.execute();
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor atom) {
        super.delete(atom);

        // The data rows tied to this sensor are removed after its own row, in a separate call.
        getGeoSensorDataDb().deleteByMeasure(atom);
    }

    private static void validate(LonLatBounds bounds) {
        if (bounds.isEmpty()) {
            return;
        }
    }
}
