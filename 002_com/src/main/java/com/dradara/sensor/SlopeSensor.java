/*
 * Slope sensor kind that adds two integer states, elevation up and elevation down, registered as
 * child states next to the time, duration and zoom states from Sensor. Its state and changes
 * classes are typed subclasses, and the database accessors reach the slope tables through the
 * project's source database.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.ISlopeSensor;
import com.dradara.sensor.db.SlopeDataDbProvider;
import com.dradara.sensor.db.SlopeSensorTable;

import org.cydebex.core.state.IntegerState;

public class SlopeSensor extends Sensor implements ISlopeSensor {

    private final IntegerState eleUp = new IntegerState(0, 0);

    public IntegerState getEleUp() {
        return eleUp;
    }

    private final IntegerState eleDown = new IntegerState(0, 0);

    public IntegerState getEleDown() {
        return eleDown;
    }

    public SlopeSensor(SourceNode source) {
        super(source);
        // These are registered after super(source), so they follow the time, duration and zoom
        // states in the child list.
        addChildState(eleUp, eleDown);
    }

    public SlopeSensorTable getSlopeSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getSlopeSensorDb();
    }

    public SlopeDataDbProvider getSlopeSensorDataDb() {
        // Reached through getSlopeSensorDb, so it needs the owning project and its source database
        // to be available.
        return getSlopeSensorDb().getSlopeSensorDataDb();
    }

    @Override
    protected ItemState initState() {
        return new SlopeSensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        // The casts assume both states were produced by initState of this class.
        return new SlopeSensorChanges((SlopeSensorState) oldState, (SlopeSensorState) newState);
    }

    public final class SlopeSensorState extends SensorState {
        protected SlopeSensorState() {
            super();
        }

        @Override
        public final SlopeSensor getOwner() {
            return (SlopeSensor) super.getOwner();
        }

    }

    public final class SlopeSensorChanges extends SensorChanges {
        public SlopeSensorChanges(SlopeSensorState oldState, SlopeSensorState newState) {
            super(oldState, newState);
        }
    }
}
