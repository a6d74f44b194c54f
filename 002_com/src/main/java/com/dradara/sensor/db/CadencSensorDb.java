/*
 * Manages cadence measurement rows in sensors_cadenc through SensorProvider and owns a
 * CadencSensorDataDb, created on first use, for their sample rows. Deleting a measurement removes
 * its own row and then every sample row that carries its id. The factory overrides give the base
 * class CadenceSourceModel records and CadencSensor objects.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.model.CadenceSourceModel;

import org.cydebex.core.db.DbConnector;

public class CadencSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_cadenc";

    public CadencSensorDb(DbConnector dbConLib) {
        super(dbConLib, TABLE_NAME);
    }

    /**
     * Null until the first getCadencSensorDataDb call, which builds it on this provider's
     * connector; later calls return the same instance.
     */
    private CadencSensorDataDb cadencSensorDataDb;

    public CadencSensorDataDb getCadencSensorDataDb() {
        if (cadencSensorDataDb != null) {
            return cadencSensorDataDb;
        }
        cadencSensorDataDb = new CadencSensorDataDb(getDbConnector());
        return cadencSensorDataDb;
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor measure) {
        // The measurement row goes first, then deleteByMeasure removes the sample rows matching
        // measure.getLocalId(); each delete runs in its own execute call.
        super.delete(measure);
        getCadencSensorDataDb().deleteByMeasure(measure);
    }

    private static CadenceSourceModel newMeasureRecord() {
        return new CadenceSourceModel();
    }

    private static CadencSensor newSensor(SourceNode source) {
        return new CadencSensor(source);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new CadenceSourceModel();
    }

    @Override
    public final Sensor createSensor(SourceNode source) {
        return new CadencSensor(source);
    }

}
