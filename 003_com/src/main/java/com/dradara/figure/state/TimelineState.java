package com.dradara.figure.state;

import org.cydebex.core.state.DoubleState;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.PeriodPosition;
import org.cydebex.core.state.Ppi;
import org.cydebex.core.state.Scale;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.Time;
import org.cydebex.core.state.TimeZoneId;
import org.cydebex.core.state.ViewPort;
import org.json.JSONObject;

/**
 * Timeline — the root {@link StateGroup} for an editor context.
 *
 * <p>Aggregates the timeline sub-states:</p>
 * <ul>
 *   <li>{@link TimeZoneId} — time zone</li>
 *   <li>{@link Size} — size</li>
 *   <li>{@link PeriodPosition} — timeline period and current {@link Time}</li>
 *   <li>{@link Scale} — scale</li>
 *   <li>{@link Ppi} — pixels-per-inch setting</li>
 *   <li>{@link ViewPort} — viewport</li>
 *   <li>{@link DoubleState} — playback speed</li>
 * </ul>
 *
 * <p>{@link #toJSON()} / {@link #fromJSON(JSONObject)} store only the playback speed.</p>
 */
public class TimelineState extends StateGroup {

    private final TimeZoneId zone = new TimeZoneId();
    private final PeriodPosition position;
    /** Playback speed multiplier. */
    private final DoubleState speed = new DoubleState(1D, 1D);
    private final Size size;
    private final Scale scale = new Scale();
    private final Ppi ppi = new Ppi();
    private final ViewPort viewPort = new ViewPort();
    /** Range flag given at construction. */
    private final boolean hasRange;
    /**
     * May be null; createItem then returns null.
     */
    private final FactoryRegistry provider;

    protected TimelineState(Size size, PeriodPosition position, FactoryRegistry provider, boolean hasRange) {
        this.size = size;
        this.provider = provider;
        this.hasRange = hasRange;
        this.position = position;

        // Every sub-state is registered as a child of this group.
        this.addChildState(zone, this.size, this.position, this.scale, this.ppi, this.viewPort, this.speed);
    }

    /** The range flag given at construction. */
    public final boolean hasRange() {
        return hasRange;
    }

    /**
     * Returns a new {@code TimelineState} sharing this one's size, position and provider
     * objects, with the given range flag and a copy of the viewport and speed.
     *
     * @param hasRange range flag of the copy
     * @return a new timeline state with the given range flag
     */
    public TimelineState copyWithRange(boolean hasRange) {
        // Size, position and provider are shared with the copy, so later changes to them show in
        // both timelines. The viewport and speed are copied values.
        TimelineState copy = new TimelineState(this.size, this.position, this.provider, hasRange);
        copy.viewPort.set(this.viewPort);
        // The copied speed is getSpeedValue, so a non-positive speed arrives in the copy as 1.
        copy.setSpeed(this.getSpeedValue());
        return copy;
    }

    private FactoryRegistry getProvider() {
        return provider;
    }

    public PeriodPosition getPosition() {
        return position;
    }

    /** The playback speed state. */
    public final DoubleState getSpeed() {
        return speed;
    }

    /** Playback speed as a primitive, falling back to {@code 1} when not positive. */
    public final double getSpeedValue() {
        double v = speed.getZeroIfNull();
        // A null speed counts as zero here, and zero or negative values fall back to 1.
        return v <= 0 ? 1D : v;
    }

    /** Sets the playback speed. */
    public final void setSpeed(double fps) {
        speed.set(fps);
    }

    // -----------------------------------------------------------------------
    // Serialization
    // -----------------------------------------------------------------------

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Writes the sanitised speed, so a non-positive stored speed is saved as 1.
        json.put("speed", getSpeedValue());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // A missing key keeps the current speed. The loaded value is stored as given; a
        // non-positive one is replaced by 1 only when read through getSpeedValue.
        if (json.has("speed")) {
            setSpeed(json.getDouble("speed"));
        }
    }

    // -----------------------------------------------------------------------
    // Sub-state accessors
    // -----------------------------------------------------------------------

    /** The time zone. */
    public final TimeZoneId getZone() {
        return zone;
    }

    /**
     * Returns the current time of the timeline position.
     *
     * @return timeline play-head
     */
    private Time getTime() {
        return getPosition().getTime();
    }

    /** The size state. */
    public final Size getSize() {
        return size;
    }

    /** The scale state. */
    public final Scale getScale() {
        return scale;
    }

    /** The pixels-per-inch setting state. */
    private Ppi getPpi() {
        return ppi;
    }

    /** The viewport state. */
    public final ViewPort getViewPort() {
        return viewPort;
    }

    /**
     * Whether the timeline has no usable range or the current time falls outside it.
     *
     * @return {@code true} when start or duration is zero, the time is out of range or the size is bad
     */
    private boolean isOutOfRange() {
        // A start time of exactly 0 counts as out of range.
        return getPosition().getStartTime() == 0 || getPosition().getDuration().get() == 0 ||
                !getPosition().isRange(getPosition().getTime()) || size.isBad();
    }

    protected TimelineItemState newState() {
        return new TimelineItemState();
    }

    /**
     * Returns the current aggregated timeline state snapshot.
     *
     * @return timeline snapshot
     */
    @Override
    public TimelineItemState getState() {
        return (TimelineItemState) super.getState();
    }

    /**
     * Builds typed timeline changes for the given snapshot pair.
     *
     * @param before previous snapshot
     * @param after current snapshot
     * @return typed timeline changes
     */
    @Override
    protected ItemChanges initChanges(ItemState before, ItemState after) {
        return new TimelineItemChanges((TimelineItemState) before, (TimelineItemState) after);
    }

    /**
     * Computes typed changes between two timeline snapshots.
     *
     * @param before previous snapshot
     * @param after current snapshot
     * @return typed timeline changes
     */
    public TimelineItemChanges changesBetween(ItemState before, ItemState after) {
        return (TimelineItemChanges) super.getChanges(before, after);
    }

    /**
     * Creates a timeline item by name using the configured item provider.
     *
     * @param name item provider name
     * @return created timeline item, or {@code null} without provider
     */
    public final VisualItem createItem(String name) {
        return provider == null ? null : provider.createByName(name);
    }

    /**
     * Creates a change builder for this timeline state.
     *
     * @return timeline changer
     */
    private TimelineChanger newChanger() {
        return new TimelineChanger(this);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState before, State.ItemState after) {
        return changesBetween(before, after);
    }

    @Override
    protected State.ItemState initState() {
        return newState();
    }

    // -----------------------------------------------------------------------
    // TimelineItemState / TimelineItemChanges
    // -----------------------------------------------------------------------

    /**
     * Snapshot of all timeline sub-states.
     */
    public class TimelineItemState extends StateGroupState {

        /** Snapshot of the timeline position (period). */
        public final Period.PeriodState positionState;
        /** Snapshot of the time-zone state. */
        public final TimeZoneId.TimeZoneIdState zoneState;
        /** Snapshot of the play-head time. */
        public final Time.TimeState timeState;
        /** Snapshot of the size. */
        public final Size.SizeState sizeState;
        /** Snapshot of the scale. */
        public final Scale.ScaleState scaleState;
        /** Snapshot of the viewport state. */
        public final ViewPort.ViewPortState viewPortState;
        /** Snapshot of the playback speed. */
        public final DoubleState.DoubleItemState speedState;
        /** The timeline's range flag. */
        public final boolean hasRange;

        /**
         * Creates the live state snapshot for the current timeline.
         */
        protected TimelineItemState() {
            this.positionState = getPosition().getState();
            this.zoneState = getZone().getState();
            // Takes a separate snapshot of the play-head, although the period snapshot above it
            // may also contain the time.
            this.timeState = getPosition().getTime().getState();
            this.sizeState = getSize().getState();
            this.scaleState = getScale().getState();
            this.viewPortState = getViewPort().getState();
            this.speedState = getSpeed().getState();
            // Qualified with the outer instance because this class has a field of the same name.
            this.hasRange = TimelineState.this.hasRange();
        }
    }

    /**
     * Typed timeline changes.
     */
    public class TimelineItemChanges extends StateGroupChanges {

        /** Changes for the timeline position. */
        public final Period.PeriodChanges positionChanges;

        /** Changes for the zone state. */
        public final TimeZoneId.TimeZoneIdChanges zoneChanges;

        /** Changes for time state. */
        public final Time.TimeChanges timeChanges;

        /** Changes for size state. */
        public final Size.SizeChanges sizeChanges;

        /** Changes for scale state. */
        public final Scale.ScaleChanges scaleChanges;

        /** Changes for viewport state. */
        public final ViewPort.ViewPortChanges viewPortChanges;

        /** Changes for the playback speed. */
        public final DoubleState.DoubleItemChanges speedChanges;

        /**
         * Builds the typed changes between two timeline snapshots.
         *
         * @param before previous snapshot
         * @param after current snapshot
         */
        protected TimelineItemChanges(TimelineItemState before, TimelineItemState after) {
            super(before, after);

            this.positionChanges = getPosition().getChanges(before.positionState, after.positionState);
            this.zoneChanges = getZone().getChanges(before.zoneState, after.zoneState);
            this.timeChanges = getPosition().getTime().getChanges(before.timeState, after.timeState);
            this.sizeChanges = getSize().getChanges(before.sizeState, after.sizeState);
            this.scaleChanges = getScale().getChanges(before.scaleState, after.scaleState);
            this.viewPortChanges = getViewPort().getChanges(before.viewPortState, after.viewPortState);
            this.speedChanges = getSpeed().getChanges(before.speedState, after.speedState);
        }

        @Override
        public boolean hasChanged() {
            // Any sub-state change counts as a timeline change.
            return super.hasChanged() || positionChanges.hasChanged() || zoneChanges.hasChanged() ||
                    timeChanges.hasChanged() || sizeChanges.hasChanged() || scaleChanges.hasChanged() ||
                    viewPortChanges.hasChanged() || speedChanges.hasChanged();
        }
    }

    // -----------------------------------------------------------------------
    // TimelineChanger
    // -----------------------------------------------------------------------

    public static final class TimelineChanger extends StateChanger<TimelineState> {

        public TimelineChanger(TimelineState target) {
            super(target);
        }
    }

}
