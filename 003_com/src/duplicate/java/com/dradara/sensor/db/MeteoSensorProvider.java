/*
 * Ties MeteoRecord rows and MeteoSensor metadata to the sensors_meteo table through TableProvider,
 * which supplies the delete by sensor id and the record filling. A MeteoDataProvider is built
 * lazily, so deleting a sensor also clears its rows in sensors_meteo_data.
 */
package com.dradara.sensor.db;

import org.cydebex.core.db.DbConnector;

import com.dradara.project.model.BaseSource;
import com.dradara.desktop.project.model.MeteoRecord;
import com.dradara.desktop.model.MeteoSensor;
import com.dradara.desktop.model.Sensor;

public final class MeteoSensorProvider extends TableProvider<MeteoRecord, MeteoSensor> {

    public static final String TABLE = "sensors_meteo";

    /**
     * Creates the MeteoDataProvider from this provider's connector on the first call and returns
     * that same instance afterwards.
     */
    public final MeteoDataProvider nullRow() {
        MeteoDataProvider result = this.dataProvider;
        if (result != null) {
            return result;
        } else {
            this.dataProvider = new MeteoDataProvider(this.getDbConnector());
            return this.dataProvider;
        }
    }

    private MeteoDataProvider dataProvider;

    public MeteoSensorProvider(DbConnector connector) {
        super(connector, TABLE);
    }

    @Override
    public final void delete(Sensor sensor) {
        super.delete(sensor);
        this.nullRow().deleteSensorData(sensor);
    }

    private static MeteoSensor newMeteoRecord() {
        return new MeteoSensor();
    }

    private static MeteoRecord wrapOwner(BaseSource source) {
        return new MeteoRecord(source);
    }

    @Override
    public final MeteoRecord createRow(BaseSource owner) {
        return new MeteoRecord(owner);
    }

    @Override
    protected final MeteoSensor createMeta() {
        return new MeteoSensor();
    }
}
