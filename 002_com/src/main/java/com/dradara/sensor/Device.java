/*
 * Holds a device's editable properties as child states of a StateContainer, so the container can
 * snapshot them and compare snapshots, while the local and global identifiers stay as plain
 * fields. readFrom fills the fields from a DeviceModel record and writeTo copies them back,
 * turning the source type and hint list into and out of their stored string forms. toUtc and
 * fromUtc shift timestamps using the setup time's zone and stored offset. initState captures
 * everything in a DeviceState, and initChanges or getChanges pair two such snapshots into a
 * DeviceChanges that reports whether anything differs.
 */
package com.dradara.sensor;

import com.dradara.devicestate.DeviceTime;
import com.dradara.desktop.model.DeviceModel;
import com.dradara.sdk.SourceType;
import com.dradara.model.attr.SourceCategoryAttr;

import java.util.List;
import java.util.TimeZone;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringState;

public class Device extends StateContainer {

    /**
     * Zero means the device is empty, any value up to and including zero counts as new, and
     * writeTo stores the id only when it is positive.
     */
    private long localId;

    /**
     * May be null; writeTo then leaves the record's global id attribute untouched.
     */
    private String globalId;

    /**
     * Название
     */
    private final StringState title = new StringState(null, "");

    /**
     * Тип источника
     */
    private final SourceTypeState sourceType = new SourceTypeState();

    /**
     * Время настройки устройства
     */
    private final DeviceTime setupTime = new DeviceTime();

    /**
     * Список критериев для сопоставления устройства
     */
    private final StringListState matchHints = new StringListState();

    public Device() {
        super();

        // Registering the four states makes them part of container snapshots and change tracking;
        // the two ids are not registered and are instead copied straight into DeviceState.
        addChildState(title, sourceType, setupTime, matchHints);
    }

    public Device(String title, SourceType sourceType) {
        // Runs the default constructor first so the children are registered before any value is
        // set.
        this();
        this.title.set(title);
        this.sourceType.set(sourceType);
    }

    /**
     * Идентификатор объекта
     */
    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public final boolean isNew() {
        // Negative ids also count as new; for example -1 is new but not empty, while 0 is both.
        return localId <= 0L;
    }

    public final boolean isEmpty() {
        return localId == 0L;
    }

    public StringState getTitle() {
        return title;
    }

    public SourceTypeState getSourceType() {
        return sourceType;
    }

    public DeviceTime getSetupTime() {
        return setupTime;
    }

    public StringListState getMatchHints() {
        return matchHints;
    }

    public final void readFrom(DeviceModel record) {
        // A null local id in the record becomes 0, so a device read from an unsaved record reports
        // isNew and isEmpty.
        this.localId = record.attrId().getLocalId() == null ? 0L : record.attrId().getLocalId();
        this.globalId = record.attrId().getGlobalId();
        title.set(record.getTitleAttr().get());
        sourceType.set(parseList(record.getSourceTypeAttr().get()));
        // A null offset in the record is read as zero; the zone id is passed through as stored.
        setupTime.setZoneAndOffset(record.getTzidAttr().get(), record.getOffsetAttr().getZeroIfNull());
        List<String> hints = StringListState.parseList(record.getMatchHintsAttr().get());
        matchHints.set(hints);
    }

    public final void writeTo(DeviceModel record) {
        // Ids are written only when set, so writing a new device keeps whatever id attributes the
        // record already had.
        if (localId > 0L) {
            record.attrId().attrLocalId().set(localId);
        }
        if (globalId != null) {
            record.attrId().attrGlobalId().set(globalId);
        }
        record.getTitleAttr().set(title.get());
        record.getSourceTypeAttr().set(SourceCategoryAttr.nameOf(sourceType.get()));
        record.getTzidAttr().set(setupTime.getTimeZoneId().get());
        // The offset attribute takes an int, so the long offset is narrowed by the cast.
        record.getOffsetAttr().set((int) setupTime.getOffset().get());
        // Hints are stored as a JSON string, the form that StringListState.parseList reads back in
        // readFrom.
        record.getMatchHintsAttr().set(StringListState.toJsonString(matchHints.get()));
    }

    private static SourceType parseList(String jsonStr) {
        // Turns the stored source-type string into a SourceType through SourceCategoryAttr.typeOf.
        return SourceCategoryAttr.typeOf(jsonStr);
    }

    public final long toUtc(long unixTime) {
        String timeZoneId;
        if ((timeZoneId = getSetupTime().getTimeZoneId().get()) == null) {
            // With no zone id set, "UTC" is used, whose offset is zero, so only the setup offset
            // shifts the time.
            timeZoneId = "UTC";
        }

        long currentOffset = getSetupTime().getOffset().get();
        TimeZone currentTimeZone = TimeZone.getTimeZone(timeZoneId);
        // TimeZone.getOffset takes and returns milliseconds and includes daylight saving at that
        // instant, so unixTime is treated as milliseconds.
        int defaultTimeZoneOffset = currentTimeZone.getOffset(unixTime);

        // Example: zone offset 3 600 000 ms, setup offset 7 200 000 ms, input 1 000 000 000 gives
        // 1 000 000 000 − 3 600 000 + 7 200 000 = 1 003 600 000.
        return unixTime - defaultTimeZoneOffset + currentOffset;
    }

    private long fromUtc(long time) {
        String tzId;
        if ((tzId = getSetupTime().getTimeZoneId().get()) == null) {
            tzId = "UTC";
        }

        long setupOffset = getSetupTime().getOffset().get();
        TimeZone tz = TimeZone.getTimeZone(tzId);
        // Reverses toUtc: with the same offsets, 1 003 600 000 + 3 600 000 − 7 200 000 = 1 000 000
        // 000. The zone offset is taken at the given instant, so the two results can differ by the
        // daylight-saving shift near a transition.
        return time + (long) tz.getOffset(time) - setupOffset;
    }

    @Override
    public String toString() {
        // The hash code is formatted with %s, so it appears in decimal.
        return String.format("Device@%s" +
                        "[id=%d; "
                        + "title=%s; "
                        + "type=%s; "
                        + "setup=%s; "
                        + "hints=%s]",
                hashCode(),
                localId,
                title.get(),
                sourceType.get(),
                setupTime,
                matchHints.get());
    }


    /**
     * Snapshot taken when the object is built: the ids are copied directly, and each child state
     * supplies its own snapshot through getState.
     */
    public class DeviceState extends ContainerState {

        public final long localId;
        public final String globalId;
        public final StringState.StringStateState title;
        public final SourceTypeState.SourceTypeSnapshot sourceType;
        public final DeviceTime.DeviceTimeState setupTime;
        public final StringListState.StringListSnapshot matchHints;

        protected DeviceState() {
            super();
            localId = Device.this.localId;
            globalId = Device.this.globalId;
            title = Device.this.title.getState();
            sourceType = Device.this.sourceType.getState();
            setupTime = Device.this.setupTime.getState();
            matchHints = Device.this.matchHints.getState();
        }
    }

    /**
     * Holds a per-child comparison of two DeviceState snapshots, built from the matching children
     * of the two states.
     */
    public final class DeviceChanges extends ContainerChanges {

        public final StringState.StringStateChanges titleChanges;
        public final SourceTypeState.SourceTypeChanges sourceTypeChanges;
        public final DeviceTime.DeviceTimeChanges setupTimeChanges;
        public final StringListState.StringListChanges matchHintsChanges;

        protected DeviceChanges(DeviceState lastState, DeviceState currState) {
            super(lastState, currState);
            titleChanges = Device.this.title.getChanges(lastState.title, currState.title);
            sourceTypeChanges = Device.this.sourceType.newChanges(lastState.sourceType, currState.sourceType);
            setupTimeChanges = Device.this.setupTime.newChanges(lastState.setupTime, currState.setupTime);
            matchHintsChanges = Device.this.matchHints.newChanges(lastState.matchHints, currState.matchHints);
        }

        @Override
        public final boolean hasChanged() {
            // Reports a change if the base container saw one or any of the four children did; the
            // checks stop at the first true.
            return super.hasChanged()
                    || titleChanges.hasChanged()
                    || sourceTypeChanges.hasChanged()
                    || setupTimeChanges.hasChanged()
                    || matchHintsChanges.hasChanged();
        }

        @Override
        public final DeviceState getCurrState() {
            // The cast relies on this container's states coming from initState, which always
            // builds DeviceState.
            return (DeviceState) super.getCurrState();
        }

        @Override
        public final DeviceState getLastState() {
            return (DeviceState) super.getLastState();
        }
    }

    @Override
    protected State.ItemState initState() {
        // Each call builds a new snapshot of the current values.
        return new DeviceState();
    }

    @Override
    public DeviceState getState() {
        return (DeviceState) super.getState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        // A state of any other type makes these casts throw ClassCastException.
        return new DeviceChanges((DeviceState) lastState, (DeviceState) currState);
    }

    private DeviceChanges newChanges(State.ItemState lastState, State.ItemState currState) {
        return new DeviceChanges((DeviceState) lastState, (DeviceState) currState);
    }

    /**
     * StateChanger bound to one Device; currentChanges casts the base class's changes to
     * DeviceChanges.
     */
    public static final class DeviceChanger extends StateChanger<Device> {
        public DeviceChanger(Device owner) {
            super(owner);
        }

        private DeviceChanges currentChanges() {
            return (DeviceChanges) super.getChanges();
        }
    }

    private DeviceChanger newChanger() {
        return new DeviceChanger(this);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState lastState, State.ItemState currState) {
        // Builds the same DeviceChanges as initChanges, so callers outside the container get the
        // per-child comparison too.
        return new DeviceChanges((DeviceState) lastState, (DeviceState) currState);
    }
}
