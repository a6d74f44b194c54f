/*
 * Maps watt sensors to the sensors_watt table and links each to its data rows in WattDataTable,
 * supplying WattSourceModel as the metadata record and WattSensor as the row object.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;
import com.dradara.sensor.WattSensor;

import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.WattSourceModel;

import org.cydebex.core.db.DbConnector;

public final class WattSensorTable extends TableProvider {

    public static final String TABLE_NAME = "sensors_watt";

    private WattDataTable dataTable;

    /**
     * Creates the data table with this table's connector on the first call and returns that one
     * instance on every later call.
     */
    public final WattDataTable nullRow() {
        if (dataTable != null) {
            return dataTable;
        }
        dataTable = new WattDataTable(getDbConnector());
        return dataTable;
    }

    public WattSensorTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    @Override
    public final void delete(Sensor sensor) {
        // The sensor row is deleted first, then its data rows by local id.
        super.delete(sensor);
        nullRow().deleteByLocalId(sensor);
    }

    private static WattSourceModel newRecord() {
        return new WattSourceModel();
    }

    private static WattSensor createSensor(SourceNode source) {
        return new WattSensor(source);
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
