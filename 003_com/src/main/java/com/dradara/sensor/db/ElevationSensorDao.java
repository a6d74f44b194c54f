/*
 * Maps elevation sensors to their table for SensorProvider. It builds sensor-package objects from
 * source nodes and desktop.model rows, and on delete also clears the sample rows through a lazily
 * created ElevationDataDao.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;

import com.dradara.desktop.model.ElevationSensor;
import com.dradara.project.model.Sensor;

import org.cydebex.core.db.DbConnector;

public final class ElevationSensorDao extends SensorProvider {
    public static final String TABLE_NAME = "sensors_elevation";

    public ElevationSensorDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    private ElevationDataDao dataDao;

    /**
     * The first call builds the data DAO from this DAO's connector; later calls return the cached
     * one.
     */
    public final ElevationDataDao getElevationSensorDataDb() {
        if (dataDao != null) return dataDao;
        return dataDao = new ElevationDataDao(getDbConnector());
    }

    @Override
    public final void delete(Sensor meta) {
        // Removes the sensor row through the base class first, then the matching sample rows.
        super.delete(meta);
        getElevationSensorDataDb().deleteByMeasure(meta);
    }

    @Override
    public final com.dradara.sensor.Sensor createSensor(SourceNode entity) {
        return new com.dradara.sensor.ElevationSensor(entity);
    }

    private static com.dradara.sensor.ElevationSensor wrapRecord(SourceNode entity) {
        return new com.dradara.sensor.ElevationSensor(entity);
    }

    private static ElevationSensor emptyEntity() {
        return new ElevationSensor();
    }

    @Override
    protected final Sensor createAtom() {
        return new ElevationSensor();
    }


}
