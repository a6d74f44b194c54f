/*
 * Maps wheel sensor records to the sensors_cadenc table through the inherited TableProvider logic,
 * supplies the model and row types built for it, and owns one CadenceSensorDao for the matching
 * data table. Deleting a sensor also clears its stored data atoms.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.SourceNode;

import com.dradara.desktop.model.CadenceSourceModel;
import com.dradara.desktop.model.Sensor;

import org.cydebex.core.db.DbConnector;

/**
 * DB Layer Table for cadence (pedal) sensor records in the sensors_cadenc table.
 * Handles CRUD operations for pedal sensor metadata and delegates atom
 * operations to CadenceSensorDao.
 */
public final class CadenceSensorRepo extends TableProvider {

    public static final String TABLE_NAME = "sensors_cadenc";

    private CadenceSensorDao dataTable;

    public CadenceSensorRepo(DbConnector db){
        super(db, TABLE_NAME);
    }

    /**
     * Creates the data DAO on first use with this repo's connector and returns that same instance
     * on later calls.
     */
    public final CadenceSensorDao dataTable(){
        if (dataTable != null) {
            return dataTable;
        }
        dataTable = new CadenceSensorDao(getDbConnector());
        return dataTable;
    }

    @Override
    public final void delete(Sensor sensor) {
        // The sensor row goes first, then every data row whose sensor id equals the sensor's local
        // id is removed in its own statement.
        super.delete(sensor);
        dataTable().deleteByLocalId(sensor);
    }

    private static CadenceSourceModel newMeta() {
        return new CadenceSourceModel();
    }

    private static CadencSensor newRow(SourceNode meta) {
        return new CadencSensor(meta);
    }

    @Override
    protected final com.dradara.project.model.Sensor createMeta() {
        return new CadenceSourceModel();
    }

    @Override
    public final com.dradara.sensor.Sensor createRow(SourceNode meta) {
        return new CadencSensor(meta);
    }

}
