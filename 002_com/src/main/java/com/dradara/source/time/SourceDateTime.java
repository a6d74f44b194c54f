/*
 * Keeps a source's raw start time and duration as state and derives UTC timing from the device
 * that applies to that source. The device is searched for in order: a link stored for the source
 * itself, then each ancestor from nearest to root, then the link stored under id 0, and finally
 * the project's device for the source type. The result is cached and registered as a child state
 * until clearDevice drops it. The UTC period reuses the raw period's duration object, and its
 * start converts the raw start through the device, caching the result per device session and raw
 * start. Snapshots record the raw period, the device setup time and a freshly computed result
 * period.
 */
package com.dradara.source.time;

import com.dradara.devicestate.DeviceTime;
import com.dradara.project.devices.DeviceManager;
import com.dradara.project.model.Source;
import com.dradara.sdk.SourceType;
import com.dradara.sensor.Device;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;

import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.state.Duration;
import org.cydebex.core.state.LongValue;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.PeriodPosition;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.Time;

/**
 * A container whose session and snapshots combine the raw period, the resolved device and the
 * project's device session.
 */
public class SourceDateTime extends StateContainer {
    private final SourceNode source;
    /**
     * Lazily resolved by getDevice and reset by clearDevice; a null value means a later lookup is
     * still needed.
     */
    private Device device;

    private final Period rawPeriod;
    private final Period utcPeriod;
    private final StartTime startTime;
    /**
     * A single instance shared by rawPeriod and utcPeriod, so a duration change shows up in both
     * periods.
     */
    private final DurationValue duration;

    /**
     * Only rawPeriod becomes a child here; the device joins as a child only once getDevice first
     * runs.
     */
    public SourceDateTime(SourceNode source, Source model) {
        this.source = source;
        this.startTime = new StartTime(model.getTimeRawAttr().getZeroIfNull());
        this.duration = new DurationValue(model.getDurationAttr().getZeroIfNull());
        this.rawPeriod = new Period(startTime, duration);
        // The start value is supplied by initValue as a DeviceStartTime bound to this Time, so the
        // UTC start is worked out on read from the current device instead of being stored.
        Time utcStartTime = new Time() {
            @Override
            protected final LongValue initValue() {
                return new DeviceStartTime(this);
            }
        };
        // utcPeriod is not added as a child state, so its changes do not feed this container's
        // change tracking directly.
        this.utcPeriod = new Period(utcStartTime, this.duration);

        addChildState(rawPeriod);
    }

    public SourceNode getSource() {
        return source;
    }

    @Override
    public long getSession() {
        // Adds the project's devices session to the container's own session, so a device change
        // elsewhere in the project also changes this value; for example, an own session of 5 plus
        // a devices session of 12 gives 17.
        return super.getSession() + ((ProjectItem) source).getProject().getDevicesSession();
    }

    public Period getRawPeriod() {
        return rawPeriod;
    }

    public Period getUTCPeriod() {
        return utcPeriod;
    }

    /**
     * On the first call, or the first after clearDevice, runs the search and caches the device;
     * later calls return the cached field.
     */
    public Device getDevice() {
        if (device == null) {
            SourceDateTime context = this;

            SourceType sourceType = context.source.getType();
            DeviceManager dm = ((ProjectItem) context.source).getProject().getDeviceManager();

            Device device = null;
            Long localDeviceId;

            // get device as self
            localDeviceId = ((ProjectItem) context.source).getProject().getSourceDeviceLinkDb()
                    .findDeviceId(((ProjectItem) context.source).getId(), sourceType);
            // A stored id whose device cannot be found leaves device null, so the search moves on
            // to the ancestors.
            if (localDeviceId != null) {
                device = dm.findDeviceByLocalId(localDeviceId);
            }

            if (device == null) {
                SourceNode parent = context.source.getParent();
                // Stops at the first ancestor whose link resolves to a device, so the nearest one
                // wins over those higher up.
                while (parent != null && device == null) {

                    // get device as parent
                    localDeviceId = ((ProjectItem) context.source).getProject().getSourceDeviceLinkDb()
                            .findDeviceId(((ProjectItem) parent).getId(), sourceType);
                    if (localDeviceId != null) {
                        device = dm.findDeviceByLocalId(localDeviceId);
                    }

                    parent = parent.getParent();
                }
            }

            // Uses the link stored under id 0 as the fallback that applies to the whole type.
            if (device == null) {
                localDeviceId = ((ProjectItem) context.source).getProject().getSourceDeviceLinkDb()
                        .findDeviceId(0L, sourceType);
                if (localDeviceId != null) {
                    device = dm.findDeviceByLocalId(localDeviceId);
                }
            }

            if (device == null) {
                device = ((ProjectItem) context.source).getProject().getSourceDeviceForType(sourceType);
            }

            // Registering the device as a child lets changes to the device's state reach this
            // container; clearDevice undoes this.
            context.addChildState(device);
            this.device = device;
        }
        // Returns the field, not the local variable that shadows it inside the block.
        return device;
    }

    public long getStartTimeUtc() {
        Device device = getDevice();
        // Converts through Source.adjustForTimeZone using the device setup's time zone id and
        // offset. This is a separate path from utcPeriod, whose start comes from device.toUtc.
        return Source.adjustForTimeZone(rawPeriod.getStartTime(), device.getSetupTime().getTimeZoneId().get(),
                device.getSetupTime().getOffset().get());
    }

    public Period getResultPeriod() {
        // Builds a new Period on each call. The result is detached from this container's child
        // states, so later edits to the raw period do not update it.
        Period period = new Period();
        period.set(getStartTimeUtc(), rawPeriod.getDuration().get());
        return period;
    }

    public final PeriodPosition utcPosition() {
        return new PeriodPosition(utcPeriod.getStart(), utcPeriod.getDuration());
    }

    /**
     * Repeats getDevice's search but returns the node where a link was found. If only the id 0
     * link matches, or nothing matches, the root is returned.
     */
    public SourceNode getDeviceOrigin() {
        SourceType sourceType = source.getType();
        DeviceManager dm = ((ProjectItem) source).getProject().getDeviceManager();

        Long localDeviceId;

        // get device as self
        localDeviceId = ((ProjectItem) source).getProject().getSourceDeviceLinkDb()
                .findDeviceId(((ProjectItem) source).getId(), sourceType);
        if (localDeviceId != null) {
            Device device = dm.findDeviceByLocalId(localDeviceId);
            if (device != null) {
                return source;
            }
        }

        SourceNode parent = source.getParent();
        while (parent != null) {

            // get device as parent
            localDeviceId = ((ProjectItem) source).getProject().getSourceDeviceLinkDb()
                    .findDeviceId(((ProjectItem) parent).getId(), sourceType);
            if (localDeviceId != null) {
                Device device = dm.findDeviceByLocalId(localDeviceId);
                if (device != null) {
                    return parent;
                }
            }

            parent = parent.getParent();
        }

        localDeviceId = ((ProjectItem) source).getProject().getSourceDeviceLinkDb().findDeviceId(0L, sourceType);
        if (localDeviceId != null) {
            Device device = dm.findDeviceByLocalId(localDeviceId);
            if (device != null) {
                return source.getRoot();
            }
        }

        return source.getRoot();
    }

    /**
     * Lists the source's ancestors from root down, then the source itself; for root → folder →
     * source the result is [root, folder, source].
     */
    public List<SourceNode> getDeviceChain() {
        List<SourceNode> chain = new ArrayList<>();

        SourceNode parent = source.getParent();
        while (parent != null) {
            // Inserting at index 0 turns the upward walk into root-first order.
            chain.add(0, parent);
            parent = parent.getParent();
        }
        chain.add(source);
        return chain;
    }

    public final boolean isProjectDevice() {
        Device device = getDevice();
        Device project = ((ProjectItem) source).getProject().getSourceDeviceForType(source.getType());
        // Compares by identity, so the result is true only when the search fell through to, or
        // otherwise returned, the same project device instance.
        return device == project;
    }

    /**
     * The next getDevice call searches again, so a changed link or device manager content takes
     * effect afterwards.
     */
    public final void clearDevice() {
        if (device != null) {
            removeChildState(device);
            device = null;
        }
    }

    private void resolveDevice() {
        SourceNode context = this.source;
        SourceType sourceType = context.getType();
        DeviceManager dm = ((ProjectItem) context).getProject().getDeviceManager();

        Device device = null;
        Long localDeviceId;

        // get device as self
        localDeviceId = ((ProjectItem) context).getProject().getSourceDeviceLinkDb()
                .findDeviceId(((ProjectItem) context).getId(), sourceType);
        if (localDeviceId != null) {
            device = dm.findDeviceByLocalId(localDeviceId);
        }

        if (device == null) {
            SourceNode parent = context.getParent();
            while (parent != null && device == null) {

                // get device as parent
                localDeviceId = ((ProjectItem) context).getProject().getSourceDeviceLinkDb()
                        .findDeviceId(((ProjectItem) parent).getId(), sourceType);
                if (localDeviceId != null) {
                    device = dm.findDeviceByLocalId(localDeviceId);
                }

                parent = parent.getParent();
            }
        }

        if (device == null) {
            localDeviceId = ((ProjectItem) context).getProject().getSourceDeviceLinkDb().findDeviceId(0L, sourceType);
            if (localDeviceId != null) {
                device = dm.findDeviceByLocalId(localDeviceId);
            }
        }

        if (device == null) {
            device = ((ProjectItem) context).getProject().getSourceDeviceForType(sourceType);
        }

        addChildState(device);
        this.device = device;
    }

    @Override
    public String toString() {
        // Prints the cached device field as it stands and does not trigger a device lookup, so it
        // shows null before the first resolution.
        return String.format("SourceDateTime@%s[OriginalPeriod=%s; Device=%s]", hashCode(), getRawPeriod(), device);
    }

    @Override
    protected State.ItemState initState() {
        return new SourceDateTimeState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState curr, State.ItemState prev) {
        return new SourceDateTimeChanges((SourceDateTimeState) curr, (SourceDateTimeState) prev);
    }

    public static class SourceDateTimeChanger extends StateChanger<SourceDateTime> {

        public SourceDateTimeChanger(SourceDateTime element) {
            super(element);
        }

        private SourceDateTimeChanges changes() {
            return (SourceDateTimeChanges) super.getChanges();
        }
    }

    @Override
    public SourceDateTimeState getState() {
        return (SourceDateTimeState) super.getState();
    }

    public final SourceDateTimeChanges diff(State.ItemState curr, State.ItemState prev) {
        return (SourceDateTimeChanges) super.getChanges(curr, prev);
    }

    private SourceDateTimeChanger createChanger() {
        return new SourceDateTimeChanger(this);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState curr, State.ItemState prev) {
        return diff(curr, prev);
    }

    /**
     * Taking a snapshot calls getDevice, so creating a state resolves the device and registers it
     * as a child as a side effect.
     */
    public class SourceDateTimeState extends ContainerState {
        public final Period.PeriodState rawPeriodState;
        public final DeviceTime.DeviceTimeState setupTimeState;
        public final Period.PeriodState resultPeriodState;

        protected SourceDateTimeState() {
            super();

            this.rawPeriodState = getRawPeriod().getState();
            this.setupTimeState = getDevice().getSetupTime().getState();
            // The result period is computed at snapshot time from the current device setup and raw
            // start.
            this.resultPeriodState = getResultPeriod().getState();
        }
    }

    public final class SourceDateTimeChanges extends ContainerChanges {

        public final Period.PeriodChanges rawPeriodChanges;

        public SourceDateTimeChanges(SourceDateTimeState curr, SourceDateTimeState prev) {
            super(curr, prev);

            // Only the raw periods are diffed here. The setup time and result period states are
            // recorded but are not compared in this class.
            this.rawPeriodChanges = getRawPeriod().getChanges(curr.rawPeriodState, prev.rawPeriodState);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged()
                    || rawPeriodChanges.hasChanged();
        }

        @Override
        public final SourceDateTimeState getCurrState() {
            return (SourceDateTimeState) super.getCurrState();
        }

        @Override
        public final SourceDateTimeState getLastState() {
            return (SourceDateTimeState) super.getLastState();
        }
    }

    private final class StartTime extends Time {
        StartTime(long value) {
            super(Long.valueOf(value));
        }
    }

    private final class DurationValue extends Duration {
        DurationValue(long value) {
            super(value);
        }
    }

    // Start time converted by the device; recomputed whenever the device's session changes.
    private final class DeviceStartTime extends LongValue {

        /**
         * Starts at -1 so that the first get always computes, as long as the device session is not
         * -1 itself.
         */
        private long lastSession = -1L;

        private long lastRawStart;

        public DeviceStartTime(Time owner) {
            super(owner, 0L, 0L);
        }

        /**
         * For example, a raw start of 1000 with device session 3 computes toUtc(1000). A second
         * call with the same values returns the stored value. After the device session moves to 4,
         * the value is computed again.
         */
        @Override
        public final Long get() {
            Device device = getDevice();
            long session = device.getSession();
            long rawStart = SourceDateTime.this.rawPeriod.getStartTime();
            // Recomputes when the device session or the raw start changes.
            if (session != lastSession || rawStart != lastRawStart) {
                lastSession = session;
                lastRawStart = rawStart;
                // The converted value is stored through super.set, so super.get returns it until
                // session or raw start change.
                super.set(device.toUtc(rawStart));
            }
            return super.get();
        }
    }
}
