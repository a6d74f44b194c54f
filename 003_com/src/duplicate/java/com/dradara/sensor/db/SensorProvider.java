/*
 * Stores the shared part of every sensor in the "sensors" table and hands its type-specific part
 * to a per-type table provider chosen by the sensor's type string. Each type provider is built on
 * first request with this provider's DbConnector and then reused. Inserting writes the shared row,
 * sets the new id on the record, and then calls the type provider's insert on the same connection;
 * updating runs the shared UPDATE and then the type provider's update the same way. Loading
 * selects every shared row of a source, builds each entity through its type provider, and
 * createSensors wraps each one in a DataRecord added to the source's extra state. Deleting removes
 * the type-specific data first and then the shared row.
 */
package com.dradara.sensor.db;

import com.dradara.project.model.BaseSource;
import com.dradara.project.model.DataRecord;
import com.dradara.project.model.GeoRecord;
import com.dradara.project.model.Identifiable;
import com.dradara.project.model.ImportedSource;
import com.dradara.project.model.SourceExtraState;
import com.dradara.desktop.project.model.SourceState;
import com.dradara.desktop.project.model.entity.AtomList;
import com.dradara.desktop.model.CadenceSourceModel;
import com.dradara.desktop.model.DistanceSensor;
import com.dradara.desktop.model.ElectricSensor;
import com.dradara.desktop.model.ElevationSensor;
import com.dradara.desktop.model.ElevationSlope;
import com.dradara.desktop.model.GaSensor;
import com.dradara.desktop.model.GeoSensor;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.MeteoSensor;
import com.dradara.desktop.model.PressureSensor;
import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.desktop.model.TemperatureSourceModel;
import com.dradara.desktop.model.TiltSourceModel;
import com.dradara.desktop.model.WattSourceModel;
import com.dradara.desktop.model.WheelSourceModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;
import org.cydebex.core.model.attrs.DateAttr;

public final class SensorProvider extends DbProvider {

    /**
     * Name of the shared table that the INSERT, UPDATE, SELECT and DELETE statements below all
     * use.
     */
    public static final String TABLE_NAME = "sensors";

    public SensorProvider(DbConnector sqlite) {
        super(sqlite);
    }

    /**
     * Stays null until getGeoDb is first called; every per-type field below follows the same
     * pattern.
     */
    private GeoSensorProvider geoDb;

    /**
     * Builds the provider on the first call and returns the same instance afterwards, so all
     * callers share one object per type.
     */
    public final GeoSensorProvider getGeoDb() {
        if (geoDb != null) {
            return geoDb;
        }
        return geoDb = new GeoSensorProvider(getDbConnector());
    }


    private DistanceSensorDao distanceDb;

    public final DistanceSensorDao getDistanceDb() {
        if (distanceDb != null) {
            return distanceDb;
        }
        return distanceDb = new DistanceSensorDao(getDbConnector());
    }


    private SpeedSensorTable speedDb;

    public final SpeedSensorTable getSpeedDb() {
        if (speedDb != null) {
            return speedDb;
        }
        return speedDb = new SpeedSensorTable(getDbConnector());
    }

    private ElevationSensorDao elevationDb;

    public final ElevationSensorDao getElevationDb() {
        if (elevationDb != null) {
            return elevationDb;
        }
        return elevationDb = new ElevationSensorDao(getDbConnector());
    }

    private SlopeSensorTable slopeDb;

    public final SlopeSensorTable getSlopeDb() {
        if (slopeDb != null) {
            return slopeDb;
        }
        return slopeDb = new SlopeSensorTable(getDbConnector());
    }

    private WheelSensorRepo wheelDb;

    public final WheelSensorRepo getWheelDb() {
        if (wheelDb != null) {
            return wheelDb;
        }
        return wheelDb = new WheelSensorRepo(getDbConnector());
    }

    private CadenceSensorRepo cadenceDb;

    public final CadenceSensorRepo getCadenceDb() {
        if (cadenceDb != null) {
            return cadenceDb;
        }
        return cadenceDb = new CadenceSensorRepo(getDbConnector());
    }

    private MeteoSensorProvider meteoDb;

    public final MeteoSensorProvider getMeteoDb() {
        if (meteoDb != null) {
            return meteoDb;
        }
        return meteoDb = new MeteoSensorProvider(getDbConnector());
    }

    private GaSensorDao gaDb;

    public final GaSensorDao getGaDb() {
        if (gaDb != null) {
            return gaDb;
        }
        return gaDb = new GaSensorDao(getDbConnector());
    }

    private WattSensorTable wattDb;

    public final WattSensorTable getWattDb() {
        if (wattDb != null) {
            return wattDb;
        }
        return wattDb = new WattSensorTable(getDbConnector());
    }

    private PressureSensorProvider pressureDb;

    public final PressureSensorProvider getPressureDb() {
        if (pressureDb != null) {
            return pressureDb;
        }
        return pressureDb = new PressureSensorProvider(getDbConnector());
    }

    private TemperatureSensorTable temperatureDb;

    public final TemperatureSensorTable getTemperatureDb() {
        if (temperatureDb != null) {
            return temperatureDb;
        }
        return temperatureDb = new TemperatureSensorTable(getDbConnector());
    }

    private TiltSensorTable tiltDb;

    public final TiltSensorTable getTiltDb() {
        if (tiltDb != null) {
            return tiltDb;
        }
        return tiltDb = new TiltSensorTable(getDbConnector());
    }

    private ElectricSensorDao electricDb;

    public final ElectricSensorDao getElectricDb() {
        if (electricDb != null) {
            return electricDb;
        }
        return electricDb = new ElectricSensorDao(getDbConnector());
    }

    // Resolves the table provider that stores the given sensor type
    private <T extends TableProvider> T findSensorByType(String type) {
        // The case labels must match the sensorType strings stored in the table and returned by
        // DataRecord.getType; an unlisted string throws IllegalArgumentException, and a null type
        // throws NullPointerException, as any String switch does.
        TableProvider provider = switch (type) {
            case "geo" -> getGeoDb();
            case "distance" -> getDistanceDb();
            case "speed" -> getSpeedDb();
            case "elevation" -> getElevationDb();
            case "slope" -> getSlopeDb();
            case "wheel" -> getWheelDb();
            case "cadenc" -> getCadenceDb();
            case "meteo" -> getMeteoDb();
            case "ga" -> getGaDb();
            case "watt" -> getWattDb();
            case "pressure" -> getPressureDb();
            case "temperature" -> getTemperatureDb();
            case "tilt" -> getTiltDb();
            case "electric" -> getElectricDb();
            default -> throw new IllegalArgumentException("Can`t find Sensor Db");
        };
        // The cast to T is unchecked, so asking for the wrong provider class fails with
        // ClassCastException at the caller, not here.
        return (T) provider;
    }

    /**
     * Uses the record's own type string, so a record's type has to be one of the switch keys
     * above.
     */
    public final <T extends TableProvider> T getSensorOfModel(DataRecord model) {
        String type = model.getType();
        return findSensorByType(type);
    }

    /**
     * Same lookup as getSensorOfModel, but reads the type from the loaded sensor's sensorType
     * attribute.
     */
    private <T extends TableProvider> T getSensorOfData(Sensor data) {
        String type = data.getSensorType().get();
        return findSensorByType(type);
    }


    /**
     * Returns a blank entity made by the provider's createMeta for that type, with nothing read
     * from the database.
     */
    private <T extends Sensor> T newEntityByType(String type) {
        TableProvider provider = findSensorByType(type);
        return (T) provider.createMeta();
    }

    /**
     * Builds one entity from the current ResultSet row: the sensorType column picks the provider,
     * read fills the shared columns, then fillRecord adds the type-specific data.
     */
    private Sensor readEntity(Connection connection, ResultSet row) throws SQLException {
        TableProvider provider = findSensorByType(row.getString("sensorType"));

        Sensor entity = (Sensor) provider.createMeta();

        entity.read(row);

        if (entity instanceof DistanceSensor) {
            DistanceSensor distance = (DistanceSensor) entity;
        } else if (entity instanceof SpeedMaxSourceModel) {
            SpeedMaxSourceModel speed = (SpeedMaxSourceModel) entity;
        }

        // Runs after entity.read on the same connection, so the provider receives an entity whose
        // shared columns are already set.
        provider.fillRecord(connection, entity);
        return entity;
    }

    /**
     * Only builds the record through the type provider's createRow; insertModel is the separate
     * call that writes it.
     */
    public final <T extends DataRecord> T createModel(BaseSource source, String type) {
        return findSensorByType(type).createRow(source);
    }

    public final <T extends DataRecord> T createModelWithValue(BaseSource source, String type, String value) {
        DataRecord record = createModel(source, type);
        // The value is set after creation, so it overrides anything createRow put there.
        record.setValue(value);
        return (T) record;
    }

    /**
     * A record whose id is above zero counts as already stored and is rejected before any SQL
     * runs; zero or negative ids pass.
     */
    public final void insertModel(DataRecord record) {
        if (((Identifiable) record).getId() > 0) {
            throw new IllegalArgumentException("Source must be new model");
        }
        execute((connection) -> {
            // One timestamp serves both the created and the updated columns, so the two are equal
            // on a fresh row.
            long now = DateAttr.convert(Calendar.getInstance());

            // Seven columns and seven placeholders; the statementSetValue calls below bind them in
            // the same order.
            PreparedStatement ps = connection.prepareStatement("INSERT INTO " + TABLE_NAME + "(" +
                    MediaFile.SOURCE_ID + ","
                    + "sensorType,"
                    + "zooms,"
                    + "parentSensorIds,"
                    + "channelKey,"
                    + Sensor.createdKey + ","
                    + Sensor.updatedKey
                    + ") VALUES (?,?,?,?,?,?,?) ");
            // The record's source must implement Identifiable, or this cast throws
            // ClassCastException inside execute.
            statementSetValue(ps, 1, ((Identifiable) record.getSource()).getId());
            statementSetValue(ps, 2, record.getType());
            statementSetValue(ps, 3, record.getZooms().get());
            statementSetValue(ps, 4, record.getParentSensorIds());
            statementSetValue(ps, 5, record.getChannelKey());
            statementSetValue(ps, 6, now);
            statementSetValue(ps, 7, now);

            ps.execute();

            ((Identifiable) record).setId(getLastId(TABLE_NAME, Sensor.sensorIdKey));
            // Runs only after the generated id has been set on the record, and gets the same
            // connection as the shared INSERT.
            getSensorOfModel(record).insert(connection, record);
        });
    }

    /**
     * Has no id guard; with an id that matches no row, the shared UPDATE changes nothing, yet the
     * type provider's update still runs.
     */
    public final void updateModel(DataRecord record) {
        execute((connection) -> {
            long now = DateAttr.convert(Calendar.getInstance());

            // Rewrites timeRaw, duration, parentSensorIds, channelKey and the updated stamp;
            // sensorType, zooms and the created stamp stay as they are.
            PreparedStatement ps = connection.prepareStatement(" UPDATE " + TABLE_NAME + " SET "
                    + " timeRaw=?,"
                    + "duration=?,"
                    + "parentSensorIds=?,"
                    + "channelKey=?," +
                    Sensor.updatedKey + "=? " +
                    "WHERE " + Sensor.sensorIdKey + "=?");

            statementSetValue(ps, 1, record.getTimeRaw().get());
            statementSetValue(ps, 2, record.getDuration().get());
            statementSetValue(ps, 3, record.getParentSensorIds());
            statementSetValue(ps, 4, record.getChannelKey());
            statementSetValue(ps, 5, now);
            ps.setLong(6, ((Identifiable) record).getId());
            ps.execute();

            getSensorOfModel(record).update(connection, record);
        });
    }

    /**
     * Touches only the zooms column: no updated timestamp and no call to a type provider.
     */
    public final void updateZooms(GeoRecord record) {
        execute((connection) -> {
            PreparedStatement ps = connection.prepareStatement(" UPDATE " + TABLE_NAME + " SET "
                    + " zooms=? " +
                    "WHERE " + Sensor.sensorIdKey + "=?");

            statementSetValue(ps, 1, record.getZooms().get());
            ps.setLong(2, ((Identifiable) record).getId());

            ps.execute();
        });
    }


    /**
     * Returns every sensor of the given source, each already completed by its type provider.
     */
    private AtomList loadEntitiesOf(BaseSource source) {
        AtomList ds = new AtomList();
        execute(connection -> {
            // The callback has to be set before ds.read so that each row is turned into a typed
            // entity; it captures the connection of this execute call.
            ds.setCreateByResultSetCallback((rs) -> {
                TableProvider provider = findSensorByType(rs.getString("sensorType"));

                Sensor entity = (Sensor) provider.createMeta();

                entity.read(rs);

                if (entity instanceof DistanceSensor) {
                    DistanceSensor distance = (DistanceSensor) entity;
                } else if (entity instanceof SpeedMaxSourceModel) {
                    SpeedMaxSourceModel speed = (SpeedMaxSourceModel) entity;
                }

                // Uses the connection captured from the enclosing execute while the result set is
                // still being read.
                provider.fillRecord(connection, entity);
                return entity;
            });

            // SELECT * so entity.read sees every shared column, including sensorType.
            PreparedStatement ps = connection.prepareStatement(" SELECT * "
                    + " FROM " + TABLE_NAME + " WHERE " + MediaFile.SOURCE_ID + "=?");
            statementSetValue(ps, 1, ((Identifiable) source).getId());
            ds.read(ps.executeQuery());
        });
        return ds;
    }

    /**
     * Same work as createSensors, but the state arrives as SourceState and is cast to
     * SourceExtraState; a state of another class throws ClassCastException.
     */
    private void fillSensors(BaseSource source, SourceState sourceExtra) {

        for (Sensor entity : loadEntitiesOf(source)) {

            // Matches stored sensors to existing records by local id.
            DataRecord existsModel = ((SourceExtraState) sourceExtra).findById(entity.getLocalId());

            if (existsModel == null) {
                DataRecord record = getSensorOfData(entity).createRow(source);
                record.bindSensor(entity);
                ((SourceExtraState) sourceExtra).add(record);

            } else {
                throw new IllegalCallerException("Update class properties");
            }

        }
    }

    /**
     * Adds a DataRecord for each stored sensor of the source that its extra state does not hold
     * yet.
     */
    public final void createSensors(BaseSource source) {
        SourceExtraState sourceExtra = source.getExtraState();
        for (Sensor entity : loadEntitiesOf(source)) {

            // If any sensor is already present, the loop stops with IllegalCallerException and
            // keeps what it added so far: with three stored sensors where only the second exists,
            // the first is added, the exception is thrown, and the third is never reached.
            DataRecord existsModel = sourceExtra.findById(entity.getLocalId());

            if (existsModel == null) {
                String type = entity.getSensorType().get();
                DataRecord record = findSensorByType(type).createRow(source);
                record.bindSensor(entity);
                sourceExtra.add(record);

            } else {
                throw new IllegalCallerException("Update class properties");
            }

        }

    }

    /**
     * The first matching instanceof branch wins; a sensor matching none of them skips the
     * type-specific delete, but its shared row is still removed below.
     */
    private void deleteEntity(Sensor sensor) {

        if (sensor instanceof GeoSensor geo) {
            getGeoDb().delete(geo);
        } else if (sensor instanceof DistanceSensor distance) {
            getDistanceDb().delete(distance);
        } else if (sensor instanceof ElevationSensor elevation) {
            getElevationDb().delete(elevation);
        } else if (sensor instanceof ElevationSlope slope) {
            getSlopeDb().delete(slope);
        } else if (sensor instanceof WheelSourceModel wheel) {
            getWheelDb().delete(wheel);
        } else if (sensor instanceof CadenceSourceModel cadence) {
            getCadenceDb().delete(cadence);
        } else if (sensor instanceof SpeedMaxSourceModel speed) {
            getSpeedDb().delete(speed);
        } else if (sensor instanceof MeteoSensor meteo) {


            getMeteoDb().delete(meteo);
        } else if (sensor instanceof GaSensor ga) {
            getGaDb().delete(ga);
        } else if (sensor instanceof WattSourceModel watt) {
            getWattDb().delete(watt);
        } else if (sensor instanceof PressureSensor pressure) {
            getPressureDb().delete(pressure);
        } else if (sensor instanceof TemperatureSourceModel temperature) {
            getTemperatureDb().delete(temperature);
        } else if (sensor instanceof TiltSourceModel tilt) {
            getTiltDb().delete(tilt);
        } else if (sensor instanceof ElectricSensor electric) {
            getElectricDb().delete(electric);
        }


        // The shared row is removed in its own execute call, after the type-specific delete, and
        // is matched by the sensor's local id.
        execute(connection -> {
            PreparedStatement ps = connection.prepareStatement(" DELETE FROM " + TABLE_NAME
                    + " WHERE " + Sensor.sensorIdKey + "=?");
            ps.setLong(1, sensor.getLocalId());
            ps.execute();
        });
    }

    /**
     * Loads every sensor of the source, including its type-specific data, before deleting them one
     * at a time; each deletion runs its own statements.
     */
    public final void deleteEntities(ImportedSource source) {


        for (Sensor entity : loadEntitiesOf(source)) {
            deleteEntity(entity);
        }
    }


}
