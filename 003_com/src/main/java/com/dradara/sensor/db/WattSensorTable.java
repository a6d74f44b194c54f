package com.dradara.sensor.db;

import com.dradara.project.model.BaseSource;
import com.dradara.project.model.DataRecord;
import com.dradara.project.model.WattSensor;
import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.WattSourceModel;

import org.cydebex.core.db.DbConnector;

/**
 * Table of watt sensor metadata; the atoms are kept in WattDataTable.
 */
public final class WattSensorTable extends TableProvider {

    public static final String TABLE_NAME = "sensors_watt";

    private WattDataTable dataTable;

    /**
     * Lazily creates the data table on the first call and reuses it afterwards, with no
     * synchronisation.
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

    /**
     * Removes the sensor row first, then every atom stored for it.
     */
    @Override
    public final void delete(Sensor sensor) {
        super.delete(sensor);
        nullRow().deleteAtom(sensor);
    }

    private static WattSourceModel newRecord() {
        return new WattSourceModel();
    }

    private static WattSensor createSensor(BaseSource source) {
        return new WattSensor(source);
    }

    @Override
    protected final Sensor createMeta() {
        return newRecord();
    }

    @Override
    public final DataRecord createRow(BaseSource source) {
        return createSensor(source);
    }
}
