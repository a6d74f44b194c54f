/*
 * Maps GA sensors to their table for SensorProvider and, when a sensor is deleted, also removes
 * its sample rows through a lazily created GaDataDao.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;

import com.dradara.desktop.model.GaSensor;
import com.dradara.project.model.Sensor;

import org.cydebex.core.db.DbConnector;

public final class GaSensorDao extends SensorProvider {

    public static final String TABLE_NAME = "sensors_ga";

    public GaSensorDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    private GaDataDao dataDao;

    /**
     * Built on the first call from this DAO's connector, then reused.
     */
    public final GaDataDao getGaSensorDataDb() {
        if (dataDao != null) return dataDao;
        return dataDao = new GaDataDao(getDbConnector());
    }

    @Override
    public final void delete(Sensor meta) {
        super.delete(meta);
        // Runs after the base-class delete, removing the samples recorded for the same meta.
        getGaSensorDataDb().deleteByMeasure(meta);
    }

    @Override
    public final com.dradara.sensor.Sensor createSensor(SourceNode entity) {
        return new com.dradara.sensor.GaSensor(entity);
    }

    private static com.dradara.sensor.GaSensor wrapRecord(SourceNode entity) {
        return new com.dradara.sensor.GaSensor(entity);
    }

    private static GaSensor emptyEntity() {
        return new GaSensor();
    }

    @Override
    protected final Sensor createAtom() {
        return new GaSensor();
    }

}
