/*
 * Maps wheel sensor records to the sensors_wheel table through the inherited TableProvider logic,
 * provides the WheelSourceModel and WheelSensor types it builds, and owns one WheelSensorDao for
 * the sensors_wheel_data table. Deleting a sensor also removes its data atoms.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;
import com.dradara.sensor.WheelSensor;

import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.WheelSourceModel;

import org.cydebex.core.db.DbConnector;

/**
 * DB Layer Table for wheel sensor records in the sensors_wheel table.
 * Handles CRUD operations for wheel sensor metadata and delegates atom
 * operations to WheelSensorDao.
 */
public final class WheelSensorRepo extends TableProvider {

    public static final String TABLE_NAME = "sensors_wheel";

    private WheelSensorDao dataTable;

    public WheelSensorRepo(DbConnector db){
        super(db, TABLE_NAME);
    }

    /**
     * Built lazily with the repo's connector the first time it is asked for, then cached in the
     * field and reused.
     */
    public final WheelSensorDao dataTable(){
        if (dataTable != null) {
            return dataTable;
        }
        dataTable = new WheelSensorDao(getDbConnector());
        return dataTable;
    }

    @Override
    public final void delete(Sensor sensor) {
        // After the inherited delete, all atoms in sensors_wheel_data keyed by this sensor's local
        // id are deleted as well, across every zoom level.
        super.delete(sensor);
        dataTable().deleteByLocalId(sensor);
    }

    private static WheelSourceModel newMeta() {
        return new WheelSourceModel();
    }

    private static WheelSensor newRow(SourceNode meta) {
        return new WheelSensor(meta);
    }

    @Override
    protected final com.dradara.project.model.Sensor createMeta() {
        return new WheelSourceModel();
    }

    @Override
    public final com.dradara.sensor.Sensor createRow(SourceNode meta) {
        return new WheelSensor(meta);
    }

}
