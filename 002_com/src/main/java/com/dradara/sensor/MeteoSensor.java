/*
 * Meteo sensor kind with no state of its own: it reuses the time, duration and zoom tracking from
 * Sensor. Its state and changes subclasses exist so that initState and initChanges return
 * meteo-typed objects, and its database accessors reach the meteo tables through the owning
 * project's source database.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.IMeteoSensor;
import com.dradara.sensor.db.MeteoSensorDataProvider;
import com.dradara.sensor.db.MeteoSensorProvider;

public final class MeteoSensor extends Sensor implements IMeteoSensor {

    public MeteoSensor(SourceNode source) {
        super(source);
    }

    /**
     * The flag argument is ignored; it only gives a separate signature that delegates to the
     * public constructor.
     */
    private MeteoSensor(SourceNode source, byte flag) {
        this(source);
    }

    public final MeteoSensorProvider getMeteoSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getMeteoSensorDb();
    }

    public final MeteoSensorDataProvider getMeteoSensorDataDb() {
        return getMeteoSensorDb().getMeteoSensorDataDb();
    }

    @Override
    protected final ItemState initState() {
        return new MeteoSensorState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState oldState, ItemState newState) {
        // The casts assume both states were produced by initState of this class.
        return new MeteoSensorChanges((MeteoSensorState) oldState, (MeteoSensorState) newState);
    }

    public final class MeteoSensorState extends SensorState {
        protected MeteoSensorState() {
            super();
        }
    }

    public final class MeteoSensorChanges extends SensorChanges {
        public MeteoSensorChanges(MeteoSensorState oldState, MeteoSensorState newState) {
            super(oldState, newState);
        }
    }
}
