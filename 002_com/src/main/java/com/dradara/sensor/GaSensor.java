/*
 * Final sensor kind with no fields of its own; it provides typed state and change classes and
 * accessors for its sensor and data DAOs, which it reaches through the project's source database.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.IGaSensor;
import com.dradara.sensor.db.GaDataDao;
import com.dradara.sensor.db.GaSensorDao;

import org.cydebex.core.state.State;

public final class GaSensor extends Sensor implements IGaSensor {

    public GaSensor(SourceNode source) {
        super(source);
    }

    private GaSensor(SourceNode source, byte type) {
        // Delegates to the public constructor, so the result matches new GaSensor(source).
        this(source);

    }

    public final GaSensorDao getGaSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getGaSensorDb();
    }

    public final GaDataDao getGaSensorDataDb() {
        // The data DAO comes from the sensor DAO, so both use the same database.
        return getGaSensorDb().getGaSensorDataDb();
    }

    /**
     * Adds nothing to the inherited sensor snapshot.
     */
    public final class GaSensorState extends SensorState {

        protected GaSensorState() {
            super();
        }
    }

    public final class GaSensorChanges extends SensorChanges {
        public GaSensorChanges(GaSensorState lastState, GaSensorState currState) {
            super(lastState, currState);
        }
    }

    @Override
    protected final State.ItemState initState() {
        return new GaSensorState();
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        // The casts expect states built by initState and throw on other types.
        return new GaSensorChanges((GaSensorState) lastState, (GaSensorState) currState);
    }
}
