/*
 * Maps temperature sensors to the sensors_temperature table and links each to its rows in
 * TemperatureDataTable. It supplies TemperatureSourceModel as the metadata record and
 * TemperatureSensor as the row object, and on delete it removes the sensor and then its data rows.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TemperatureSensor;

import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.TemperatureSourceModel;

import org.cydebex.core.db.DbConnector;

public final class TemperatureSensorTable extends TableProvider {

    public static final String TABLE_NAME = "sensors_temperature";

    private TemperatureDataTable dataTable;

    /**
     * Built on the first call with this table's connector and reused on every later call.
     */
    public final TemperatureDataTable nullRow() {
        if (dataTable != null) {
            return dataTable;
        }
        dataTable = new TemperatureDataTable(getDbConnector());
        return dataTable;
    }

    public TemperatureSensorTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    @Override
    public final void delete(Sensor sensor) {
        // The parent delete runs before the data rows are removed by local id.
        super.delete(sensor);
        nullRow().deleteByLocalId(sensor);
    }

    private static TemperatureSourceModel newRecord() {
        return new TemperatureSourceModel();
    }

    private static TemperatureSensor createSensor(SourceNode source) {
        return new TemperatureSensor(source);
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
