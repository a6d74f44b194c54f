/*
 * Ties PressureRecord rows and PressureSensor metadata to the sensors_pressure table through
 * TableProvider, which supplies the delete by sensor id and the record filling. A
 * PressureDataProvider is built lazily, so deleting a sensor also clears its rows in
 * sensors_pressure_data.
 */
package com.dradara.sensor.db;

import org.cydebex.core.db.DbConnector;

import com.dradara.project.model.BaseSource;
import com.dradara.desktop.project.model.PressureRecord;
import com.dradara.desktop.model.PressureSensor;
import com.dradara.desktop.model.Sensor;

public final class PressureSensorProvider extends TableProvider<PressureRecord, PressureSensor> {

    public static final String TABLE = "sensors_pressure";

    /**
     * Creates the PressureDataProvider from this provider's connector on the first call and
     * returns that same instance afterwards.
     */
    public final PressureDataProvider nullRow() {
        PressureDataProvider result = this.dataProvider;
        if (result != null) {
            return result;
        } else {
            this.dataProvider = new PressureDataProvider(this.getDbConnector());
            return this.dataProvider;
        }
    }

    private PressureDataProvider dataProvider;

    public PressureSensorProvider(DbConnector connector) {
        super(connector, TABLE);
    }

    @Override
    public final void delete(Sensor sensor) {
        super.delete(sensor);
        this.nullRow().deleteSensorData(sensor);
    }

    private static PressureSensor newPressureRecord() {
        return new PressureSensor();
    }

    private static PressureRecord wrapOwner(BaseSource source) {
        return new PressureRecord(source);
    }

    @Override
    public final PressureRecord createRow(BaseSource owner) {
        return new PressureRecord(owner);
    }

    @Override
    protected final PressureSensor createMeta() {
        return new PressureSensor();
    }
}
