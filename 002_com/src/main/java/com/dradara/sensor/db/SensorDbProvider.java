/*
 * Stores sensors in the sensors table and hands each sensor's type-specific storage to one of
 * fourteen lazily created providers chosen by a type string. insertSensor and updateSensor write
 * the shared row first, then call the matching provider with the same connection. Reads select
 * rows by source id, turn each row into a typed record through readSensorData, and loadSensors
 * builds a Sensor from each record and adds it to the source's list. deleteSensor and
 * deleteSensors call the matching provider's delete when one of their instanceof checks matches,
 * then remove the shared row.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.CadenceSourceModel;
import com.dradara.desktop.model.DistanceSensor;
import com.dradara.desktop.model.ElectricSensor;
import com.dradara.desktop.model.ElevationSensor;
import com.dradara.desktop.model.GaSensor;
import com.dradara.desktop.model.MeteoSensor;
import com.dradara.desktop.model.PressureSensor;
import com.dradara.desktop.model.AtomList;
import com.dradara.project.model.Source;
import com.dradara.desktop.model.ElevationSlope;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.desktop.model.TemperatureSourceModel;
import com.dradara.desktop.model.TiltSourceModel;
import com.dradara.desktop.model.WattSourceModel;
import com.dradara.desktop.model.WheelSourceModel;
import com.dradara.sensor.CameraStats;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SensorList;
import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;
import org.cydebex.core.model.attrs.DateAttr;

public class SensorDbProvider extends DbProvider {

    /**
     * Name of the shared table; the insert, update, select and delete queries below build on it.
     */
    public static final String TABLE_NAME = "sensors";

    public SensorDbProvider(DbConnector dbConnector) {
        super(dbConnector);
    }

    /**
     * Each provider field starts as null and is filled on the first call to its getter, so every
     * provider is built at most once per SensorDbProvider and shares its connector.
     */
    private GeoSensorProvider geoSensorDb;

    /**
     * Returns the cached provider if present; otherwise builds one from the current connector,
     * stores it and returns it in one assignment expression.
     */
    public GeoSensorProvider getGeoSensorDb() {
        if (geoSensorDb != null) {
            return geoSensorDb;
        }
        return geoSensorDb = new GeoSensorProvider(getDbConnector());
    }

    private DistanceSensorDao distanceSensorDb;

    public DistanceSensorDao getDistanceSensorDb() {
        if (distanceSensorDb != null) {
            return distanceSensorDb;
        }
        return distanceSensorDb = new DistanceSensorDao(getDbConnector());
    }

    private SpeedSensorDb speedSensorDb;

    public SpeedSensorDb getSpeedSensorDb() {
        if (speedSensorDb != null) {
            return speedSensorDb;
        }
        return speedSensorDb = new SpeedSensorDb(getDbConnector());
    }

    private ElevationSensorDao elevationSensorDb;

    public ElevationSensorDao getElevationSensorDb() {
        if (elevationSensorDb != null) {
            return elevationSensorDb;
        }
        return elevationSensorDb = new ElevationSensorDao(getDbConnector());
    }

    private SlopeSensorTable slopeSensorDb;

    public SlopeSensorTable getSlopeSensorDb() {
        if (slopeSensorDb != null) {
            return slopeSensorDb;
        }
        return slopeSensorDb = new SlopeSensorTable(getDbConnector());
    }

    private WheelSensorDb wheelSensorDb;

    public WheelSensorDb getWheelSensorDb() {
        if (wheelSensorDb != null) {
            return wheelSensorDb;
        }
        return wheelSensorDb = new WheelSensorDb(getDbConnector());
    }

    private CadencSensorDb cadencSensorDb;

    public CadencSensorDb getCadencSensorDb() {
        if (cadencSensorDb != null) {
            return cadencSensorDb;
        }
        return cadencSensorDb = new CadencSensorDb(getDbConnector());
    }

    private MeteoSensorProvider meteoSensorDb;

    public MeteoSensorProvider getMeteoSensorDb() {
        if (meteoSensorDb != null) {
            return meteoSensorDb;
        }
        return meteoSensorDb = new MeteoSensorProvider(getDbConnector());
    }

    private GaSensorDao gaSensorDb;

    public GaSensorDao getGaSensorDb() {
        if (gaSensorDb != null) {
            return gaSensorDb;
        }
        return gaSensorDb = new GaSensorDao(getDbConnector());
    }

    private WattSensorDb wattSensorDb;

    public WattSensorDb getWattSensorDb() {
        if (wattSensorDb != null) {
            return wattSensorDb;
        }
        return wattSensorDb = new WattSensorDb(getDbConnector());
    }

    private PressureSensorProvider pressureSensorDb;

    public PressureSensorProvider getPressureSensorDb() {
        if (pressureSensorDb != null) {
            return pressureSensorDb;
        }
        return pressureSensorDb = new PressureSensorProvider(getDbConnector());
    }

    private TemperatureSensorDb temperatureSensorDb;

    public TemperatureSensorDb getTemperatureSensorDb() {
        if (temperatureSensorDb != null) {
            return temperatureSensorDb;
        }
        return temperatureSensorDb = new TemperatureSensorDb(getDbConnector());
    }

    private TiltSensorDb tiltSensorDb;

    public TiltSensorDb getTiltSensorDb() {
        if (tiltSensorDb != null) {
            return tiltSensorDb;
        }
        return tiltSensorDb = new TiltSensorDb(getDbConnector());
    }

    private ElectricSensorDao electricSensorDb;

    public ElectricSensorDao getElectricSensorDb() {
        if (electricSensorDb != null) {
            return electricSensorDb;
        }
        return electricSensorDb = new ElectricSensorDao(getDbConnector());
    }

    /**
     * Maps a stored sensorType string to its provider, for example "slope" gives the cached
     * SlopeSensorTable. T is only an unchecked cast, so a caller expecting the wrong provider
     * class gets a ClassCastException where it uses the result. A null type throws
     * NullPointerException, because switch on a String does not accept null.
     */
    private <T extends SensorProvider> T findSensorDbByType(String type) {
        return switch (type) {
            case "geo" -> (T) getGeoSensorDb();
            case "distance" -> (T) getDistanceSensorDb();
            case "speed" -> (T) getSpeedSensorDb();
            case "elevation" -> (T) getElevationSensorDb();
            case "slope" -> (T) getSlopeSensorDb();
            case "wheel" -> (T) getWheelSensorDb();
            case "cadenc" -> (T) getCadencSensorDb();
            case "meteo" -> (T) getMeteoSensorDb();
            case "ga" -> (T) getGaSensorDb();
            case "watt" -> (T) getWattSensorDb();
            case "pressure" -> (T) getPressureSensorDb();
            case "temperature" -> (T) getTemperatureSensorDb();
            case "tilt" -> (T) getTiltSensorDb();
            case "electric" -> (T) getElectricSensorDb();
            // Any string not listed, including a different case such as "Geo", ends here.
            default -> throw new IllegalArgumentException("Can`t find Sensor Db");
        };
    }

    /**
     * Chooses the provider from the runtime sensor's getType(), the same value insertSensor writes
     * to the sensorType column.
     */
    public final <T extends SensorProvider> T findSensorDb(Sensor sensor) {
        return findSensorDbByType(sensor.getType());
    }

    /**
     * Same lookup as findSensorDb, but for a stored record, whose type comes from its type
     * attribute.
     */
    private <T extends SensorProvider> T findSensorDbFor(com.dradara.project.model.Sensor sensorAtom) {
        return findSensorDbByType(sensorAtom.getTypeAttr().get());
    }

    /**
     * Asks the provider for that type to create an empty record and casts it to the caller's T.
     */
    private <T extends com.dradara.project.model.Sensor> T newSensorDataByType(String type) {
        T atom = (T) findSensorDbByType(type).createAtom();
        return atom;
    }

    /**
     * Builds one typed record from the current row of a sensors query. The row's sensorType picks
     * the provider, the provider creates an empty record, and the record reads its columns from
     * the row.
     */
    private com.dradara.project.model.Sensor readSensorData(Connection connection, ResultSet rs) throws SQLException {
        String type = rs.getString("sensorType");
        SensorProvider db = findSensorDbByType(type);
        var atom = db.createAtom();
        atom.read(rs);

        if (atom instanceof DistanceSensor distanceSensorAtom) {

        } else if (atom instanceof SpeedMaxSourceModel speedSensorAtom) {

        }

        // Lets the provider add its own type-specific data to the record, using the connection of
        // the running query.
        db.load(connection, atom);

        return atom;
    }

    /**
     * The SourceNode is passed to the type's provider, which builds the Sensor; an unknown type
     * throws IllegalArgumentException.
     */
    public final <T extends Sensor> T createSensor(SourceNode source, String type) {
        return (T) findSensorDbByType(type).createSensor(source);
    }

    /**
     * Creates the sensor as createSensor does, then sets its channel key before handing it back.
     */
    private <T extends Sensor> T createSensorWithKey(SourceNode source, String sensorTypeKey, String channelKey) {
        var sensor = (T) createSensor(source, sensorTypeKey);
        sensor.setChannelKey(channelKey);
        return sensor;
    }

    /**
     * Inserts the shared row, copies the generated id onto the sensor, then runs the provider's
     * insert on the same connection.
     */
    public final void insertSensor(Sensor sensor) {

        // Only sensors with an id of zero or less are accepted; any positive id means the sensor
        // already has a row.
        if (((ProjectItem) sensor).getId() > 0) {
            throw new IllegalArgumentException("Source must be new model");
        }

        execute((connection) -> {
            // The same timestamp fills both the created and updated columns, so a new row starts
            // with the two equal.
            long now = DateAttr.convert(Calendar.getInstance());

            // Seven columns and seven placeholders; the statementSetValue indexes below must keep
            // this column order.
            String query = "INSERT INTO " + TABLE_NAME + "("
                    + Source.sourceIdColumn + ",sensorType,zooms,parentSensorIds,channelKey,"
                    + com.dradara.project.model.Sensor.createdColumn
                    + "," + com.dradara.project.model.Sensor.updatedColumn
                    + ") VALUES (?,?,?,?,?,?,?) ";

            PreparedStatement ps = connection.prepareStatement(query);
            // Index 1 is the owning source's id, which the read queries later match on.
            statementSetValue(ps, 1, ((ProjectItem) sensor.getSource()).getId());
            statementSetValue(ps, 2, sensor.getType());
            statementSetValue(ps, 3, sensor.getZooms().get());
            statementSetValue(ps, 4, sensor.getParentSensorIds());
            statementSetValue(ps, 5, sensor.getChannelKey());
            statementSetValue(ps, 6, now);
            statementSetValue(ps, 7, now);
            ps.execute();

            ((ProjectItem) sensor).setId(
                    getLastId(TABLE_NAME, com.dradara.project.model.Sensor.idColumn)
            );

            // The id is set on the sensor before this call, so the provider's insert sees the new
            // row's id.
            var sensorDb = findSensorDb(sensor);
            sensorDb.insert(connection, sensor);
        });
    }

    /**
     * Rewrites timeRaw, duration, parentSensorIds, channelKey and the updated time of an existing
     * row, then lets the provider update its own data on the same connection.
     */
    public final void updateSensor(Sensor sensor) {
        execute((connection) -> {
            long now = DateAttr.convert(Calendar.getInstance());
            String qInsert = " UPDATE " + TABLE_NAME + " SET "
                    + " timeRaw=?,duration=?,parentSensorIds=?,channelKey=?," + com.dradara.project.model.Sensor.updatedColumn + "=? WHERE " + com.dradara.project.model.Sensor.idColumn + "=?";

            // The counter runs from 1 to 6 in the order of the SET list, with the id last for the
            // WHERE clause.
            int i = 1;
            PreparedStatement ps = connection.prepareStatement(qInsert);
            statementSetValue(ps, i++, sensor.getTimeState().get());
            statementSetValue(ps, i++, sensor.getDurationState().get());
            statementSetValue(ps, i++, sensor.getParentSensorIds());
            statementSetValue(ps, i++, sensor.getChannelKey());
            statementSetValue(ps, i++, now);
            ps.setLong(i++, ((ProjectItem) sensor).getId());
            ps.execute();

            var sensorDb = findSensorDb(sensor);
            sensorDb.update(connection, sensor);
        });
    }

    /**
     * Changes only the zooms column of the row; unlike updateSensor it leaves the updated time as
     * it is and calls no provider.
     */
    public final void updateZooms(GeoSensor sensor) {
        execute((connection) -> {
            String qInsert = " UPDATE " + TABLE_NAME + " SET "
                    + " zooms=? WHERE " + com.dradara.project.model.Sensor.idColumn + "=?";

            int i = 1;
            PreparedStatement ps = connection.prepareStatement(qInsert);
            statementSetValue(ps, i++, sensor.getZooms().get());
            ps.setLong(i++, ((ProjectItem) sensor).getId());
            ps.execute();
        });
    }

    /**
     * Selects every sensors row of the given source and collects one typed record per row.
     */
    private AtomList loadSensorDataList(SourceNode source) {
        AtomList list = new AtomList();

        execute((connection) -> {
            // The callback is set before list.read, so each row read from the result set is built
            // by readSensorData with this same connection.
            list.setCreateByResultSetCallback(rs -> readSensorData(connection, rs));

            String query = " SELECT * " +
                    " FROM " + TABLE_NAME + " WHERE " + Source.sourceIdColumn + "=?";

            int i = 1;
            PreparedStatement ps = connection.prepareStatement(query);
            statementSetValue(ps, i++, ((ProjectItem) source).getId());
            ResultSet rs = ps.executeQuery();

            list.read(rs);
        });

        return list;
    }

    /**
     * Works like loadSensors, but adds into a given container, which must be a SensorList or the
     * casts throw ClassCastException.
     */
    private void fillSensorList(SourceNode source, ItemContainer sensorList) {
        AtomList list = loadSensorDataList(source);
        for (com.dradara.project.model.Sensor sensorData: list) {
            Sensor sensor = ((SensorList) sensorList).getById(sensorData.getLocalId());
            if (sensor == null) {
                var sensorDb = findSensorDbByType(sensorData.getTypeAttr().get());
                sensor = sensorDb.createSensor(source);
                sensor.loadFrom(sensorData);
                ((SensorList) sensorList).add(sensor);
            } else {
                // A sensor with the same local id already in the list throws rather than being
                // overwritten.
                throw new IllegalCallerException("Update class properties");
            }
        }
    }

    /**
     * Builds a Sensor for each stored row of the source through the provider named by its type,
     * fills it from the record and appends it to the source's sensor list.
     */
    public final void loadSensors(SourceNode source) {
        SensorList list = source.getSensorList();
        var sensorView = loadSensorDataList(source);
        for (var sensorData: sensorView) {
            Sensor sensor = list.getById(sensorData.getLocalId());
            if (sensor == null) {
                var sensorDb = findSensorDbByType(sensorData.getTypeAttr().get());
                sensor = sensorDb.createSensor(source);
                sensor.loadFrom(sensorData);
                list.add(sensor);
            } else {
                // Loading a second time into a list that already holds these sensors throws on the
                // first repeated id.
                throw new IllegalCallerException("Update class properties");
            }
        }
    }

    /**
     * The checks run in order and only the first matching type's provider deletes; a record
     * matching none of them still has its shared row removed below.
     */
    private void deleteSensor(com.dradara.project.model.Sensor sensor) {

        if (sensor instanceof com.dradara.project.model.GeoSensor geoSensor) {
            getGeoSensorDb().delete(geoSensor);
        } else if (sensor instanceof DistanceSensor distanceSensor) {
            getDistanceSensorDb().delete(distanceSensor);
        } else if (sensor instanceof ElevationSensor elevationData) {
            getElevationSensorDb().delete(elevationData);
        } else if (sensor instanceof ElevationSlope slopeData) {
            getSlopeSensorDb().delete(slopeData);
        } else if (sensor instanceof WheelSourceModel wheelSensor) {
            getWheelSensorDb().delete(wheelSensor);
        } else if (sensor instanceof CadenceSourceModel cadencData) {
            getCadencSensorDb().delete(cadencData);
        } else if (sensor instanceof SpeedMaxSourceModel speedSensor) {
            getSpeedSensorDb().delete(speedSensor);
        } else if (sensor instanceof MeteoSensor meteoSensor) {
            getMeteoSensorDb().delete(meteoSensor);
        } else if (sensor instanceof GaSensor gaSensor) {
            getGaSensorDb().delete(gaSensor);
        } else if (sensor instanceof WattSourceModel wattSensor) {
            getWattSensorDb().delete(wattSensor);
        } else if (sensor instanceof PressureSensor pressureSensor) {
            getPressureSensorDb().delete(pressureSensor);
        } else if (sensor instanceof TemperatureSourceModel temperatureSensor) {
            getTemperatureSensorDb().delete(temperatureSensor);
        } else if (sensor instanceof TiltSourceModel tiltSensor) {
            getTiltSensorDb().delete(tiltSensor);
        } else if (sensor instanceof ElectricSensor electricSensor) {
            getElectricSensorDb().delete(electricSensor);
        }

        // The shared row is deleted in its own execute call, after the provider's delete, by the
        // record's local id.
        execute((connection) -> {

            String q = " DELETE FROM " + TABLE_NAME + " WHERE " + com.dradara.project.model.Sensor.idColumn + "=?";

            PreparedStatement ps = connection.prepareStatement(q);
            ps.setLong(1, sensor.getLocalId());
            ps.execute();
        });
    }

    /**
     * Loads every stored sensor of the camera, which is passed where a SourceNode is expected, and
     * deletes each one in the same way as deleteSensor.
     */
    public final void deleteSensors(CameraStats camera) {
        AtomList sensorsData = loadSensorDataList(camera);

        for (var sensor: sensorsData) {

            if (sensor instanceof com.dradara.project.model.GeoSensor geoSensor) {
                getGeoSensorDb().delete(geoSensor);
            } else if (sensor instanceof DistanceSensor distanceSensor) {
                getDistanceSensorDb().delete(distanceSensor);
            } else if (sensor instanceof ElevationSensor elevationData) {
                getElevationSensorDb().delete(elevationData);
            } else if (sensor instanceof ElevationSlope slopeData) {
                getSlopeSensorDb().delete(slopeData);
            } else if (sensor instanceof WheelSourceModel wheelSensor) {
                getWheelSensorDb().delete(wheelSensor);
            } else if (sensor instanceof CadenceSourceModel cadencData) {
                getCadencSensorDb().delete(cadencData);
            } else if (sensor instanceof SpeedMaxSourceModel speedSensor) {
                getSpeedSensorDb().delete(speedSensor);
            } else if (sensor instanceof MeteoSensor meteoSensor) {
                getMeteoSensorDb().delete(meteoSensor);
            } else if (sensor instanceof GaSensor gaSensor) {
                getGaSensorDb().delete(gaSensor);
            } else if (sensor instanceof WattSourceModel wattSensor) {
                getWattSensorDb().delete(wattSensor);
            } else if (sensor instanceof PressureSensor pressureSensor) {
                getPressureSensorDb().delete(pressureSensor);
            } else if (sensor instanceof TemperatureSourceModel temperatureSensor) {
                getTemperatureSensorDb().delete(temperatureSensor);
            } else if (sensor instanceof TiltSourceModel tiltSensor) {
                getTiltSensorDb().delete(tiltSensor);
            } else if (sensor instanceof ElectricSensor electricSensor) {
                getElectricSensorDb().delete(electricSensor);
            }

            // Each sensor's shared row is removed in a separate execute call, so each row's delete
            // runs as its own step.
            execute((connection) -> {

                String q = " DELETE FROM " + TABLE_NAME + " WHERE " + com.dradara.project.model.Sensor.idColumn + "=?";

                PreparedStatement ps = connection.prepareStatement(q);
                ps.setLong(1, sensor.getLocalId());
                ps.execute();
            });
        }
    }

}
