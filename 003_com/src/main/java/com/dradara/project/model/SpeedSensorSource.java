/*
 * A DataRecord that carries an integer speed for a source, with the speed registered as a child
 * state so that snapshots include it. applyUpdate first lets DataRecord apply its own update and
 * then copies the speed from a SpeedMaxSourceModel. The sensor tables are reached through the
 * project store's sensor database on each call.
 */
package com.dradara.project.model;

import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.sensor.db.SpeedDataTable;
import com.dradara.sensor.db.SpeedSensorTable;
import com.dradara.sdk.data.ISpeedSensor;

import org.cydebex.core.state.IntegerState;

public final class SpeedSensorSource extends DataRecord implements ISpeedSensor {

    private final IntegerState speed;

    public SpeedSensorSource(BaseSource entry) {
        super(entry);
        speed = new IntegerState(0, 0);
        // Registering the speed as a child makes it part of the record's state; SpeedItemState
        // reads it through getSpeed.
        addChildState(speed);
    }

    private SpeedSensorSource(BaseSource imageInfo, SpeedMaxSourceModel entry) {
        this(imageInfo);
        // The delegating constructor runs first, so speed exists before applyUpdate sets it.
        applyUpdate(entry);
    }

    public final IntegerState getSpeed() {
        return speed;
    }

    @Override
    protected final ItemState initState() {
        return new SpeedItemState();
    }

    private SpeedSensorTable getSensorSource() {
        return getProject().getProjectStore().getSensorDb().getSpeedSensorTable();
    }

    public final SpeedDataTable getSensorDevice() {
        // Follows the same path as getSensorSource, then calls nullRow on the speed sensor table.
        return getProject().getProjectStore().getSensorDb().getSpeedSensorTable().nullRow();
    }

    @Override
    protected final ItemChanges initChanges(ItemState sinceState, ItemState toState) {
        return new SpeedChanges((SpeedItemState) sinceState, (SpeedItemState) toState);
    }

    @Override
    public final void applyUpdate(Sensor sourceData) {
        super.applyUpdate(sourceData);
        // Any Sensor that is not a SpeedMaxSourceModel throws ClassCastException here, after
        // super.applyUpdate has already run.
        SpeedMaxSourceModel speedSource = (SpeedMaxSourceModel) sourceData;
        this.speed.set(speedSource.getSourceAttr().get());
    }

    public final class SpeedChanges extends RecordChanges {

        public SpeedChanges(SpeedItemState currState, SpeedItemState lastState) {
            super(currState, lastState);
        }

    }

    public final class SpeedItemState extends TrackDiff {
        public final IntegerState.IntegerItemState speedState;

        protected SpeedItemState() {
            // Takes the speed's own snapshot when this state is built.
            this.speedState = getSpeed().getState();
        }

        private SpeedSensorSource getSensorOwner() {
            return (SpeedSensorSource) super.getRecordOwner();
        }

        @Override
        public final SpeedSensorSource getOwner() {
            return (SpeedSensorSource) super.getRecordOwner();
        }

    }
}
