/*
 * Holds a device's time setting as two child states, a time zone id and an extra millisecond
 * offset, and turns a snapshot of them into a shifted timestamp. The constructor registers both
 * children with the container, and the set methods write through to them. initState and
 * initChanges build typed snapshot and diff objects that hold one snapshot or diff per child.
 * computeTime reads a DeviceTimeState rather than the live children.
 */
package com.dradara.devicestate;

import java.util.TimeZone;

import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.TimeZoneId;

public class DeviceTime extends StateContainer {
    private final TimeZoneId timeZoneId;
    private final TimeOffset offset;

    /**
     * addChildState comes after both fields are assigned because it receives both instances; the
     * offset starts at 0 and the zone at the given id.
     */
    private DeviceTime(String timeZoneIdString) {
        this.timeZoneId = new TimeZoneId(timeZoneIdString);
        this.offset = new TimeOffset((byte) 0);
        this.addChildState(this.timeZoneId, this.offset);
    }

    /**
     * The default device time is the UTC zone with no extra offset.
     */
    public DeviceTime() {
        this("UTC");
    }

    public TimeZoneId getTimeZoneId() {
        return timeZoneId;
    }

    public TimeOffset getOffset() {
        return offset;
    }

    /**
     * The zone is written before the offset. offsetMillis is in milliseconds, so one hour is
     * 3600000.
     */
    public final void setZoneAndOffset(String zoneId, long offsetMillis) {
        timeZoneId.set(zoneId);
        offset.set(offsetMillis);
    }

    /**
     * Copies from another DeviceTime by passing its child objects to the children's own set
     * overloads.
     */
    public void set(DeviceTime other) {
        timeZoneId.set(other.getTimeZoneId());
        offset.set(other.getOffset());
    }

    /**
     * Restores both children from a snapshot, using the captured zone value and the captured
     * millisecond offset.
     */
    public void set(DeviceTimeState state) {
        timeZoneId.set(state.timeZoneIdState.value);
        offset.set(state.offsetState.millis);
    }

    /**
     * Returns both children to the values the no-argument constructor gives.
     */
    private void reset() {
        this.setZoneAndOffset("UTC", 0L);
    }

    @Override
    public String toString() {
        return String.format("DeviceSetupTime@%s[tz=%s;offset=%s]", this.hashCode(), getTimeZoneId().get(), getOffset().get());
    }

    @Override
    protected ItemState initState() {
        return new DeviceTimeState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new DeviceTimeChanges((DeviceTimeState) oldState, (DeviceTimeState) newState);
    }

    @Override
    public DeviceTimeState getState() {
        return (DeviceTimeState) super.getState();
    }

    public final DeviceTimeChanges newChanges(ItemState oldState, ItemState newState) {
        return (DeviceTimeChanges) super.getChanges(oldState, newState);
    }

    /**
     * Builds one diff per child from the matching child snapshots. It reports a change if the
     * container itself, the offset or the zone changed.
     */
    public final class DeviceTimeChanges extends ContainerChanges {
        public final TimeZoneId.TimeZoneIdChanges timeZoneIdChanges;
        public final TimeOffset.TimeOffsetChanges offsetChanges;

        public DeviceTimeChanges(DeviceTimeState oldState, DeviceTimeState newState) {
            super(oldState, newState);
            this.timeZoneIdChanges = DeviceTime.this.getTimeZoneId().getChanges(oldState.timeZoneIdState, newState.timeZoneIdState);
            this.offsetChanges = DeviceTime.this.getOffset().newChanges(oldState.offsetState, newState.offsetState);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || this.offsetChanges.hasChanged() || this.timeZoneIdChanges.hasChanged();
        }
    }

    /**
     * As an inner class it reads both children through DeviceTime.this when constructed.
     */
    public class DeviceTimeState extends ContainerState {
        public final TimeZoneId.TimeZoneIdState timeZoneIdState;
        public final TimeOffset.TimeOffsetState offsetState;

        protected DeviceTimeState() {
            super();
            this.timeZoneIdState = DeviceTime.this.getTimeZoneId().getState();
            this.offsetState = DeviceTime.this.getOffset().getState();
        }

        private long applyTo(long timestamp) {
            return computeTime(this, timestamp);
        }
    }

    // Timestamp shifted by the zone's offset at that moment plus the device's own offset
    public static long computeTime(DeviceTimeState state, long timestamp) {
        // getOffset(timestamp) gives the zone's offset in effect at that instant, including
        // daylight saving. For example, a zone at +1 hour and a device offset of 30000 ms turn 0
        // into 3630000.
        TimeZone timeZone = TimeZone.getTimeZone(state.timeZoneIdState.toZoneId());
        return timestamp + timeZone.getOffset(timestamp) + state.offsetState.millis;
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return this.newChanges(oldState, newState);
    }
}
