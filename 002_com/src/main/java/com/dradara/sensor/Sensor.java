/*
 * Common base for all sensor kinds. Each sensor belongs to a SourceNode and tracks a raw start
 * time, a duration and a set of zoom-level bits as child states, plus two plain fields: a
 * comma-separated list of parent sensor ids and an optional channel key. The setters normalise
 * those strings by trimming, deduplicating and turning blanks into null, and setParentSensors
 * checks every parent before any id is recorded. loadFrom copies all of this from a stored model.
 * SensorState captures the time, duration and source date-time states, and SensorChanges treats a
 * change to any of them as a change to the sensor.
 */
package com.dradara.sensor;

import com.dradara.devicestate.BitFlags;
import com.dradara.geo.state.ZoomLevel;
import com.dradara.source.time.SourceDateTime.SourceDateTimeChanges;
import com.dradara.source.time.SourceDateTime.SourceDateTimeState;
import com.dradara.sdk.data.ISensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cydebex.core.state.Duration;
import org.cydebex.core.state.Time;

public abstract class Sensor extends ProjectItem implements ISensor {
    private final SourceNode source;
    /**
     * One bit per zoom level; the constructor sets bit 19 by default.
     */
    private final BitFlags zooms = new BitFlags();
    private final Time timeState = new Time();
    private final Duration durationState = new Duration();
    /**
     * Normalised ids with no spaces or repeats, such as "5,7", or null when there are none.
     */
    private String parentSensorIds;
    /**
     * Trimmed key or null; blank keys are stored as null so matchesChannelKey treats them as
     * having no channel.
     */
    private String channelKey;

    public Sensor(SourceNode source) {
        super(source.getProject());
        this.source = source;
        zooms.setBit(19);
        addChildState(timeState, durationState, zooms);
    }

    public Sensor(SourceNode source, byte flag) {
        // The flag argument is ignored; this only gives subclasses a second signature that
        // delegates to the main constructor.
        this(source);
    }

    public SourceNode getSource() {
        return source;
    }

    public Time getTimeState() {
        return timeState;
    }

    public Duration getDurationState() {
        return durationState;
    }

    public long getStartTime() {
        // The raw time is converted to UTC by the owning source; a missing raw time is passed as
        // 0.
        return source.convertToUtcTime(getStartTimeRaw());
    }

    public long getStartTimeRaw() {
        Long v = timeState.get();
        return v == null ? 0 : v;
    }

    public long getDuration() {
        return durationState.get();
    }

    public BitFlags getZooms() {
        return zooms;
    }

    public String getParentSensorIds() {
        return parentSensorIds;
    }

    /**
     * The stored string is parsed on every call, so "5,7" yields [5, 7] and a null or blank value
     * yields an empty list; a non-numeric part makes Long.valueOf throw NumberFormatException.
     */
    public List<Long> getParentSensorIdList() {
        if (parentSensorIds == null || parentSensorIds.isBlank()) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>();
        for (String part : parentSensorIds.split(",")) {
            String value = part.trim();
            if (!value.isEmpty()) {
                result.add(Long.valueOf(value));
            }
        }
        return result;
    }

    private boolean initDefaults() {
        if (parentSensorIds != null && !parentSensorIds.isBlank()) {
            return false;
        }
        return true;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = trimToNull(channelKey);
    }

    /**
     * Both sides are trimmed, so " A " matches a stored "A", and a null or blank argument matches
     * only a sensor with no channel key.
     */
    public final boolean matchesChannelKey(String channelKey) {
        String normalized = trimToNull(channelKey);
        if (this.channelKey == null) {
            return normalized == null;
        }
        return this.channelKey.equals(normalized);
    }

    /**
     * Keeps the first-seen order and drops repeats and empty parts, so " 7, 5,,7 " is stored as
     * "7,5" and a string of only commas as null; a non-numeric part throws before the field is
     * assigned, leaving the old value in place.
     */
    public void setParentSensorIds(String parentSensorIds) {
        String normalized = null;
        if (parentSensorIds != null && !parentSensorIds.isBlank()) {
            Set<Long> ids = new LinkedHashSet<>();
            for (String part : parentSensorIds.split(",")) {
                String value = part.trim();
                if (!value.isEmpty()) {
                    ids.add(Long.valueOf(value));
                }
            }
            normalized = ids.isEmpty() ? null : joinIds(ids);
        }
        this.parentSensorIds = normalized;
    }

    /**
     * Each parent is validated before the field is written, so one invalid parent throws and
     * leaves the current value unchanged; the same sensor listed twice gives one id.
     */
    public void setParentSensors(List<? extends Sensor> parentSensors) {
        if (parentSensors == null || parentSensors.isEmpty()) {
            setParentSensorIds((String) null);
            return;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Sensor parentSensor : parentSensors) {
            validateParent(parentSensor);
            ids.add(Long.valueOf(parentSensor.getId()));
        }
        this.parentSensorIds = joinIds(ids);
    }

    /**
     * Null or empty arguments clear the ids; otherwise the array is copied into a list so
     * validation runs exactly as in the list overload.
     */
    public void setParentSensors(Sensor... parentSensors) {
        if (parentSensors == null || parentSensors.length == 0) {
            setParentSensorIds((String) null);
            return;
        }
        List<Sensor> list = new ArrayList<>();
        for (Sensor parentSensor : parentSensors) {
            list.add(parentSensor);
        }
        setParentSensors(list);
    }

    /**
     * A parent must be non-null, already have a positive id, have an id other than this sensor's,
     * and share this sensor's source id; while this sensor's own id is still -1, the self-parent
     * check is skipped.
     */
    private void validateParent(Sensor parentSensor) {
        if (parentSensor == null) {
            throw new IllegalArgumentException("Parent sensor cannot be null");
        }
        if (parentSensor.getId() <= 0) {
            throw new IllegalArgumentException("Parent sensor must be inserted before assigning parentSensorIds");
        }
        if (this.getId() > 0 && parentSensor.getId() == this.getId()) {
            throw new IllegalArgumentException("Sensor cannot be parent of itself");
        }
        if (parentSensor.getSource().getId() != this.getSource().getId()) {
            throw new IllegalArgumentException("Parent sensor must belong to the same source");
        }
    }

    private static String normalizeIds(String parentSensorIds) {
        if (parentSensorIds == null || parentSensorIds.isBlank()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (String part : parentSensorIds.split(",")) {
            String value = part.trim();
            if (!value.isEmpty()) {
                ids.add(Long.valueOf(value));
            }
        }
        if (ids.isEmpty()) {
            return null;
        }
        return joinIds(ids);
    }

    /**
     * Ids are joined in set iteration order with bare commas; an empty set gives an empty string.
     */
    private static String joinIds(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Used by the channel-key setter and matcher so that null and blank inputs compare the same
     * way.
     */
    private static String trimToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    private ZoomLevel findZoomAtOrAbove(ZoomLevel zoom) {
        int z = zoom.getZoom();
        while (z <= 19 && !getZooms().hasBit(z)) {
            z++;
        }
        return new ZoomLevel(z);
    }

    /**
     * The id is loaded first, then zooms, time and duration (a null duration becomes zero); the
     * two strings go through the normalising setters, so a malformed parent id string throws after
     * the earlier fields are already set.
     */
    public void loadFrom(com.dradara.project.model.Sensor md) {
        super.loadId(md);
        this.zooms.set(md.getZoomsAttr().get());
        this.timeState.set(md.getTimeRawAttr().get());
        this.durationState.set(md.getDurationAttr().getZeroIfNull());
        this.setParentSensorIds(md.getParentSensorIdsAttr().get());
        this.setChannelKey(md.getChannelKeyAttr().get());
    }

    /**
     * The checks run in a fixed order and the first instanceof match wins, so a subclass of a
     * listed kind gets that kind's code; a sensor of any other class throws
     * IllegalArgumentException, and SensorList lookups depend on these codes.
     */
    public String getType() {
        if (this instanceof GeoSensor) {
            return "geo";
        }
        if (this instanceof DistanceSensor) {
            return "distance";
        }
        if (this instanceof SpeedSensor) {
            return "speed";
        }
        if (this instanceof ElevationSensor) {
            return "elevation";
        }
        if (this instanceof SlopeSensor) {
            return "slope";
        }
        if (this instanceof WheelSensor) {
            return "wheel";
        }
        if (this instanceof CadencSensor) {
            return "cadenc";
        }
        if (this instanceof MeteoSensor) {
            return "meteo";
        }
        if (this instanceof GaSensor) {
            return "ga";
        }
        if (this instanceof WattSensor) {
            return "watt";
        }
        if (this instanceof PressureSensor) {
            return "pressure";
        }
        if (this instanceof TemperatureSensor) {
            return "temperature";
        }
        if (this instanceof TiltSensor) {
            return "tilt";
        }
        if (this instanceof ElectricSensor) {
            return "electric";
        }
        throw new IllegalArgumentException("Unknown sensor type");
    }

    public class SensorState extends ContainerState {

        public final Time.TimeState timeState;
        public final Duration.DurationState durationState;
        /**
         * The source's date-time state is held with the sensor's own states, so a change to it
         * also shows up in SensorChanges.
         */
        public final SourceDateTimeState dateTime;

        protected SensorState() {
            super();
            timeState = getTimeState().getState();
            durationState = getDurationState().getState();
            dateTime = getSource().getDateTime().getState();
        }

        @Override
        public Sensor getOwner() {
            return (Sensor) super.getOwner();
        }

        private boolean containsTime(long time) {
            return timeState.value <= time && time < (timeState.value + durationState.value);
        }

    }

    public class SensorChanges extends ContainerChanges {
        public final Time.TimeChanges timeChanges;
        public final Duration.DurationChanges durationChanges;
        public final SourceDateTimeChanges dateTimeChanges;

        public SensorChanges(SensorState oldState, SensorState newState) {
            super(oldState, newState);
            // Each part is compared by the object that owns it: time, duration and the source's
            // date-time.
            timeChanges = getTimeState().getChanges(oldState.timeState, newState.timeState);
            durationChanges = getDurationState().getChanges(oldState.durationState, newState.durationState);
            dateTimeChanges = getSource().getDateTime().diff(oldState.dateTime, newState.dateTime);
        }

        @Override
        public boolean hasChanged() {
            // Any single differing part, or a change found by the superclass, makes the whole
            // sensor count as changed.
            return super.hasChanged() || timeChanges.hasChanged() || durationChanges.hasChanged() || dateTimeChanges.hasChanged();
        }

    }

    @Override
    protected ItemState initState() {
        return new SensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new SensorChanges((SensorState) oldState, (SensorState) newState);
    }

    @Override
    public SensorState getState() {
        return (SensorState) super.getState();
    }

    /**
     * The cast assumes the superclass result is a SensorChanges, which holds while initChanges
     * here and in subclasses returns one.
     */
    private SensorChanges changesBetween(ItemState oldState, ItemState newState) {
        return (SensorChanges) super.getChanges(oldState, newState);
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return changesBetween(oldState, newState);
    }
}
