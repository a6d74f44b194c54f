/*
 * Maps electric sensors to their table for the base SensorProvider and, on delete, also removes
 * the sensor's sample rows through a lazily created ElectricDataDao.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;

import com.dradara.desktop.model.ElectricSensor;
import com.dradara.project.model.Sensor;

import org.cydebex.core.db.DbConnector;

public final class ElectricSensorDao extends SensorProvider {

    public static final String TABLE_NAME = "sensors_electric";

    public ElectricSensorDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    private ElectricDataDao dataDao;

    /**
     * Creates the data DAO on first use from this DAO's connector and reuses it afterwards.
     */
    public final ElectricDataDao getElectricSensorDataDb() {
        if (dataDao != null) return dataDao;
        return dataDao = new ElectricDataDao(getDbConnector());
    }

    @Override
    public final void delete(Sensor meta) {
        // Base-class delete runs before deleteByMeasure removes the sample rows for the same meta.
        super.delete(meta);
        getElectricSensorDataDb().deleteByMeasure(meta);
    }

    @Override
    public final com.dradara.sensor.Sensor createSensor(SourceNode entity) {
        return new com.dradara.sensor.ElectricSensor(entity);
    }

    private static com.dradara.sensor.ElectricSensor wrapRecord(SourceNode entity) {
        return new com.dradara.sensor.ElectricSensor(entity);
    }

    private static ElectricSensor emptyEntity() {
        return new ElectricSensor();
    }

    @Override
    protected final Sensor createAtom() {
        return new ElectricSensor();
    }
}
