/*
 * Maps tilt sensors to the sensors_tilt table and links each to its data rows in TiltDataTable,
 * supplying TiltSourceModel as the metadata record and TiltSensor as the row object built from a
 * SourceNode.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TiltSensor;

import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.TiltSourceModel;

import org.cydebex.core.db.DbConnector;

public final class TiltSensorTable extends TableProvider {

    public static final String TABLE_NAME = "sensors_tilt";

    private TiltDataTable dataTable;

    /**
     * The data table is made on first use; later calls return the same instance.
     */
    public final TiltDataTable nullRow() {
        if (dataTable != null) {
            return dataTable;
        }
        dataTable = new TiltDataTable(getDbConnector());
        return dataTable;
    }

    public TiltSensorTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    @Override
    public final void delete(Sensor sensor) {
        // Deletes the sensor row first, then its data rows by local id.
        super.delete(sensor);
        nullRow().deleteByLocalId(sensor);
    }

    private static TiltSourceModel newRecord() {
        return new TiltSourceModel();
    }

    private static TiltSensor createSensor(SourceNode source) {
        return new TiltSensor(source);
    }

    @Override
    protected final com.dradara.project.model.Sensor createMeta() {
        return newRecord();
    }

    @Override
    public final com.dradara.sensor.Sensor createRow(SourceNode source) {
        return createSensor(source);
    }
}
