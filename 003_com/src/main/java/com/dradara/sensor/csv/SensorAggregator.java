/*
 * Turns parsed CSV log rows into time-ordered sensor atoms, writes them in batches to per-sensor
 * data stores, and finishes each sensor record with its start time, duration and summary values.
 * CsvLogReader hands each row to onRow. onRow takes the row's time, feeds typed column values to
 * one channel per sensor kind and name, then asks each channel to emit an atom for that time.
 * Every channel holds its newest atom back until a later one arrives, so deltas and durations are
 * filled from the pair before the earlier atom is buffered and written in groups of BATCH_SIZE.
 * Geo distance, speed and slope read the latest atoms of the geo and elevation channels, so within
 * a row geo and elevation go first, then distance, then speed, then slope. finish must run after
 * the last row to flush buffers and commit records.
 */
package com.dradara.sensor.csv;

import com.dradara.project.Project;
import com.dradara.map.state.geo.LonLatBounds;
import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ElectricSensor;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.PressureSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SensorList;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.TelemigerSource;
import com.dradara.sensor.TemperatureSensor;
import com.dradara.sensor.TiltSensor;
import com.dradara.sensor.WheelSensor;
import com.dradara.desktop.model.CadenceSourceModel;
import com.dradara.desktop.model.ElevationSlope;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.desktop.model.TemperatureSourceModel;
import com.dradara.desktop.model.TiltSourceModel;
import com.dradara.desktop.model.WheelSourceModel;
import com.dradara.sdk.data.CadencSensorAtom;
import com.dradara.sdk.data.DistanceSensorAtom;
import com.dradara.sdk.data.ElectricSensorAtom;
import com.dradara.sdk.data.ElevationSensorAtom;
import com.dradara.sdk.data.GeoSensorAtom;
import com.dradara.sdk.data.PressureSensorAtom;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.SlopeSensorAtom;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sdk.data.TemperatureSensorAtom;
import com.dradara.sdk.data.TiltSensorAtom;
import com.dradara.sdk.data.WheelSensorAtom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cydebex.geo.GeoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Aggregates CSV columns into batched TMG sensor channels and sensor records. */
public class SensorAggregator extends CsvLogReader {

    private static final Logger LOG = LoggerFactory.getLogger(SensorAggregator.class);

    /**
     * Number of completed atoms a channel holds before writing them. Each buffer array is
     * allocated at this size and is flushed as soon as it fills.
     */
    private static final int BATCH_SIZE = 128;
    /**
     * Sensor type of the geo channel and channel key of the three geo-derived channels, so those
     * records are found under this key rather than under a column name.
     */
    private static final String GEO_KEY = "geo";

    /**
     * Every channel in creation order. finish flushes and then commits in this order, so the five
     * channels made in the constructor come before any column channel, which is added the first
     * time its name appears in a row.
     */
    private final List<ChannelBase<?, ?>> channels = new ArrayList<>();

    /**
     * Column channels keyed by trimmed unit text, with a blank name as the empty key.
     * LinkedHashMap keeps first-seen order, which is the order onRow emits their atoms in.
     */
    private final Map<String, WheelChannel> wheelChannels = new LinkedHashMap<>();
    private final Map<String, CadenceChannel> cadenceChannels = new LinkedHashMap<>();
    private final Map<String, DistanceChannel> distanceChannels = new LinkedHashMap<>();
    private final Map<String, SpeedChannel> speedChannels = new LinkedHashMap<>();
    private final Map<String, PressureChannel> pressureChannels = new LinkedHashMap<>();
    private final Map<String, TemperatureChannel> temperatureChannels = new LinkedHashMap<>();
    private final Map<String, TiltChannel> tiltChannels = new LinkedHashMap<>();
    private final Map<String, ElectricChannel> electricChannels = new LinkedHashMap<>();

    /**
     * Created once per aggregator with fixed keys, unlike the column channels, which appear on
     * demand.
     */
    private final GeoChannel geoChannel;
    private final ElevationChannel elevationChannel;
    private final GeoDistanceChannel geoDistanceChannel;
    private final GeoSpeedChannel geoSpeedChannel;
    private final GeoSlopeChannel geoSlopeChannel;

    /**
     * Times of the first and last rows that made at least one channel accept an atom. Both stay
     * null until such a row, and the getters then report 0.
     */
    private Long firstTime;
    private Long lastTime;


    /**
     * The source's sensor list is cleared and loadSensors runs before any channel exists, because
     * each channel's getState looks its record up in that list by type and channel key before
     * creating a new one.
     */
    public SensorAggregator(Project project, TelemigerSource source) {
        super(project, source);
        ((SensorList) source.getSensorList()).clear();
        project.getSourceDb().getSensorsDb().loadSensors(source);
        // Registering here fixes the geo channels at the front of the list that finish walks.
        this.geoChannel = register(new GeoChannel(source));
        this.elevationChannel = register(new ElevationChannel(source));
        this.geoDistanceChannel = register(new GeoDistanceChannel(source));
        this.geoSpeedChannel = register(new GeoSpeedChannel(source));
        this.geoSlopeChannel = register(new GeoSlopeChannel(source));
    }

    /**
     * Reports 0 instead of null when no row produced an atom, so callers need no null check.
     */
    public final Long getFirstTime() { return firstTime == null ? 0L : firstTime; }
    public final Long getLastTime() { return lastTime == null ? 0L : lastTime; }


    /**
     * Adds the channel to the list that finish walks and returns the same object, so it can wrap a
     * constructor inside an assignment or a computeIfAbsent.
     */
    private <M extends ChannelBase<?, ?>> M register(M channel) {
        channels.add(channel);
        return channel;
    }

    /**
     * Null or blank become the empty string; otherwise surrounding whitespace is removed, e.g. "
     * left " gives "left". The result is the map key, so names that differ only by spaces share
     * one channel.
     */
    private static String trimOrEmpty(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }

    /**
     * Turns a blank name into a null channel key, so a column without a unit name maps to a
     * channel whose sensor id is null.
     */
    private static String emptyToNull(String value) {
        return trimOrEmpty(value).isEmpty() ? null : trimOrEmpty(value);
    }

    /**
     * Handles one row in three stages: parse values into draft atoms per channel, add the geo and
     * elevation atoms and the atoms derived from them, then emit every column channel's draft at
     * the row time.
     */
    @Override
    protected final void onRow(Object[] values) {
        Column[] columns = getColumns();
        Long time = findTimeValue(values, columns);
        // Without a time value the whole row is ignored, geo and elevation included, so no channel
        // keeps a draft it cannot time.
        if (time == null) {
            return;
        }

        // Becomes true when any channel accepts an atom for this row; only then do firstTime and
        // lastTime move.
        boolean changed = false;

        // First pass: wheel and cadence columns.
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null)
                continue;
            Column column = columns[i];
            // The unit string selects the channel instance, so two wheel columns with different
            // unit text feed two separate wheel sensors.
            String name = column.getUnit();
            switch (column.getType()) {
                // WHEEL_DISTANCE and WHEEL_SPEED also reach the wheel channel here. Its parseValue
                // returns false for them, so they set no wheel data, but the call still creates a
                // wheel channel for that name. The second pass sends the same columns to the
                // distance and speed channels.
                case WHEEL_COUNTER, WHEEL_DISTANCE, WHEEL_RPM, WHEEL_SPEED ->
                        changed |= getWheelChannel(name).accept(column, value);
                case CADENC_COUNTER, CADENC_RPM -> changed |= getCadenceChannel(name).accept(column, value);
                default -> {
                }
            }
        }

        // Second pass: the remaining per-column sensors.
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null)
                continue;

            Column column = columns[i];
            String name = column.getUnit();

            // A column can pass through both loops; each loop routes by type to a different
            // channel family.
            switch (column.getType()) {
                case PRESSURE_PA, PRESSURE_HPA, PRESSURE_MBAR, PRESSURE_MMHG ->
                        changed |= getPressureChannel(name).accept(column, value);
                case WHEEL_DISTANCE -> changed |= getDistanceChannel(name).accept(column, value);
                case WHEEL_SPEED -> changed |= getSpeedChannel(name).accept(column, value);
                case METEO_TEMPERATURE, TEMPERATURE ->
                        changed |= getTemperatureChannel(name).accept(column, value);
                case GA_ANGLE_X, GA_ANGLE_Y, TILT_X, TILT_Y -> changed |= getTiltChannel(name).accept(column, value);
                case WATT_VOLTAGE, WATT_AMPERAGE, ELECTRIC_VOLTAGE, ELECTRIC_CURRENT, ELECTRIC_POWER ->
                        changed |= getElectricChannel(name).accept(column, value);
                default -> {
                }
            }
        }

        // Geo from GEO_LAT/GEO_LON, elevation from GEO_ALT; the geo-derived channels advance only with a new geo atom.
        boolean geoMoved = geoChannel.acceptRow(values, columns, time);
        changed |= geoMoved;
        // Elevation is accepted before the derived channels run, so distance and slope see this
        // row's elevation atom.
        changed |= elevationChannel.acceptRow(values, columns, time);
        if (geoMoved) {
            // Order matters: the speed channel reads the distance atom that emitDistance has just
            // linked, and the slope channel needs the distance channel to hold a current atom.
            changed |= geoDistanceChannel.emitDistance(time);
            changed |= geoSpeedChannel.emitSpeed(time);
            changed |= geoSlopeChannel.emitSlope(time);
        }

        // Emit the pending wheel and cadence atoms of this row.
        for (WheelChannel channel : wheelChannels.values()) {
            changed |= channel.emitAtom(time);
        }
        for (CadenceChannel channel : cadenceChannels.values()) {
            changed |= channel.emitAtom(time);
        }

        // Emit the pending atoms of the other column sensors.
        for (DistanceChannel channel : distanceChannels.values()) {
            changed |= channel.emitAtom(time);
        }
        for (SpeedChannel channel : speedChannels.values()) {
            changed |= channel.emitAtom(time);
        }
        for (PressureChannel channel : pressureChannels.values()) {
            changed |= channel.emitAtom(time);
        }
        for (TemperatureChannel channel : temperatureChannels.values()) {
            changed |= channel.emitAtom(time);
        }
        for (TiltChannel channel : tiltChannels.values()) {
            changed |= channel.emitAtom(time);
        }
        for (ElectricChannel channel : electricChannels.values()) {
            changed |= channel.emitAtom(time);
        }

        // E.g. rows at 1000, 2000 and 3000, where only the first two add atoms, give firstTime
        // 1000 and lastTime 2000.
        if (changed) {
            if (firstTime == null) {
                firstTime = time;
            }
            lastTime = time;
        }
    }

    /**
     * Returns the value of the first non-null TIME, TIME_RAW_SEC or TIME_RAW_MS column, or null if
     * there is none. The value is cast to Long whatever the column type, so the reader must supply
     * these columns as Long.
     */
    private static Long findTimeValue(Object[] values, Column[] columns) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null)
                continue;
            Column column = columns[i];
            if (column.getType() == ColumnType.TIME || column.getType() == ColumnType.TIME_RAW_SEC || column.getType() == ColumnType.TIME_RAW_MS) {
                return (Long) values[i];
            }
        }
        return null;
    }

    private WheelChannel getWheelChannel(String name) {
        // Creates and registers a channel on the first value for a name, so finish also covers it.
        // The map key is the trimmed name, and the sensor id is that key or null when it is blank.
        return wheelChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new WheelChannel(this.getSource(), emptyToNull(key))));
    }

    private CadenceChannel getCadenceChannel(String name) {
        return cadenceChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new CadenceChannel(this.getSource(), emptyToNull(key))));
    }

    private DistanceChannel getDistanceChannel(String name) {
        return distanceChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new DistanceChannel(this.getSource(), emptyToNull(key))));
    }

    private SpeedChannel getSpeedChannel(String name) {
        return speedChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new SpeedChannel(this.getSource(), emptyToNull(key))));
    }

    private PressureChannel getPressureChannel(String name) {
        // One pressure channel per trimmed name whatever pressure unit the column uses, so a Pa
        // and an hPa column with the same name write into one draft, and the later column in the
        // row wins.
        return pressureChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new PressureChannel(this.getSource(), emptyToNull(key))));
    }

    private TemperatureChannel getTemperatureChannel(String name) {
        return temperatureChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new TemperatureChannel(this.getSource(), emptyToNull(key))));
    }

    private TiltChannel getTiltChannel(String name) {
        return tiltChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new TiltChannel(this.getSource(), emptyToNull(key))));
    }

    private ElectricChannel getElectricChannel(String name) {
        return electricChannels.computeIfAbsent(trimOrEmpty(name), key -> register(new ElectricChannel(this.getSource(), emptyToNull(key))));
    }

    /**
     * Writes every channel's buffered atoms without running beforeFlush or saving any record.
     */
    private void flushAll() {
        for (ChannelBase<?, ?> channel : channels) {
            channel.flushBatch();
        }
    }

    /**
     * Flushes every channel before committing any, then commits in registration order. A channel
     * that never accepted an atom returns from commit before touching its record.
     */
    public final void finish() {
        for (ChannelBase<?, ?> channel : channels) {
            channel.flushBatch();
        }
        for (ChannelBase<?, ?> channel : channels) {
            channel.commit();
        }
    }


    /**
     * Scales by 1000 and rounds half up, so 12.3456 becomes 12346 and null becomes 0. The rounded
     * long is narrowed to int, so the result is only exact while it fits the int range.
     */
    private static int toMilliInt(Number value) {
        return value == null ? 0 : (int) Math.round(value.doubleValue() * 1000);
    }

    /**
     * Long variant for distances, e.g. 1.5 becomes 1500, with no narrowing.
     */
    private static long toMilliLong(Number value) {
        return value == null ? 0L : Math.round(value.doubleValue() * 1000);
    }

    /**
     * Same scaling for a value that is already a Double, e.g. a speed of 5.5 gives 5500.
     */
    private static int toMilliIntBoxed(Double value) {
        return value == null ? 0 : (int) Math.round(value * 1000);
    }

    /**
     * Holds one sensor's timeline: the newest accepted atom, the atom completed before it, a
     * buffer of completed atoms, and the sensor record, which is resolved lazily. S is the record
     * type and P the atom type.
     */
    abstract static class ChannelBase<S extends Sensor, P extends SensorAtom> {
        private final SourceNode context;
        private final String sensorType;
        /**
         * Channel key of the record. It is null for the geo and elevation channels and for column
         * channels with a blank name.
         */
        private final String sensorId;

        private S state;

        /**
         * Completed atoms waiting to be written. The array is allocated when the first atom
         * completes, reused afterwards, and has its slots cleared after each flush.
         */
        protected P[] atoms;
        protected int bufferCount;
        /**
         * Sequential index stamped on each accepted atom. It starts at 0 and flushes do not reset
         * it.
         */
        protected int atomIndex;
        /**
         * previousAtom is the atom completed most recently; currentAtom is the newest accepted
         * atom still waiting for a successor. The geo-derived channels read both from other
         * channels.
         */
        protected P previousAtom;
        protected P currentAtom;
        /**
         * Time of the first accepted atom and the span from it to the newest one. commit writes
         * both to the record, and a null firstTime means the channel never accepted an atom.
         */
        private Long firstTime;
        private Long duration;

        protected ChannelBase(TelemigerSource context, String sensorType, String sensorId) {
            this.context = context;
            this.sensorType = sensorType;
            this.sensorId = sensorId;
        }

        /**
         * Resolves the record once and caches it. It first looks for a sensor in the source's list
         * with this type and channel key. Otherwise it creates one through the sensors database,
         * sets the channel key, runs onStateLoaded, inserts it and adds it to the list so later
         * lookups find it. The cast to S relies on createSensor returning the record class for the
         * type.
         */
        @SuppressWarnings("unchecked")
        protected final S getState() {
            if (state != null) {
                return state;
            }

            Sensor existing = context.getSensorList().getByTypeAndChannel(sensorType, sensorId);
            if (existing != null) {
                state = (S) existing;
                return state;
            }

            var provider = context.getProject().getSourceDb().getSensorsDb();
            S created = (S) provider.createSensor(context, sensorType);
            created.setChannelKey(sensorId);
            onStateLoaded(created);
            provider.insertSensor(created);
            ((SensorList) context.getSensorList()).add(created);
            state = created;
            return state;
        }

        /**
         * Runs on a freshly created record before it is inserted; the geo-derived channels attach
         * their parent records here.
         */
        protected void onStateLoaded(S created) {}

        public final P getPrevious() { return previousAtom; }

        public final P getCurrent() { return currentAtom; }

        /**
         * Accepts an atom only if its time is later than the newest accepted atom; e.g. after
         * 1000, a row at 1000 or 900 is logged and refused. The new atom becomes current, while
         * the old current gets its duration, is linked to the new one and is buffered, so an atom
         * is stored only once its successor is known. Returns true when the atom was accepted.
         */
        protected final boolean addAtom(P atom, long timeRaw) {
            if (atom == null) {
                return false;
            }

            if (currentAtom != null && timeRaw <= currentAtom.timeRaw) {
                LOG.warn("TMG channel {}:{} skipped non-monotonic time {}", sensorType, sensorId, timeRaw);
                return false;
            }

            if (firstTime == null) {
                firstTime = timeRaw;
            }
            // Recomputed on each accepted atom, so it ends as the newest time minus the first;
            // e.g. atoms at 1000 and 4500 give 3500.
            duration = timeRaw - firstTime;

            atom.timeRaw = timeRaw;
            atom.index = atomIndex++;

            // The first atom has no predecessor to link, so it only becomes current.
            if (currentAtom == null) {
                currentAtom = atom;
                return true;
            }

            // E.g. a current atom at 1000 and a new atom at 1250 give the stored atom a duration
            // of 250.
            currentAtom.duration = atom.timeRaw - currentAtom.timeRaw;
            // Subclasses fill the earlier atom's deltas, and some also fill values of the new
            // atom, while both are at hand.
            this.linkAtoms(currentAtom, atom);

            if (atoms == null) {
                atoms = createArray();
            }
            atoms[bufferCount++] = currentAtom;
            // Writing happens inside addAtom as soon as the buffer holds BATCH_SIZE atoms, which
            // resolves the record through getState if that has not happened yet.
            if (bufferCount >= BATCH_SIZE) {
                this.flushBatch();
            }

            previousAtom = currentAtom;
            currentAtom = atom;
            return true;
        }

        /**
         * By default atoms stay unlinked; overrides fill deltas on a0 from a1.
         */
        protected void linkAtoms(P a0, P a1) {}

        abstract P[] createArray();

        /**
         * Writes the buffered atoms through flushBuffer, then clears the used slots and the count
         * so the array can be reused. flushBuffer receives the whole array, whose slots from
         * bufferCount on are null.
         */
        public final void flushBatch() {
            if (atoms == null || bufferCount == 0) {
                return;
            }
            this.flushBuffer();
            for (int i = 0; i < bufferCount; i++) atoms[i] = null;
            bufferCount = 0;
        }


        abstract void flushBuffer();

        /**
         * Runs in commit after the final flush; subclasses copy their running totals onto the
         * record here.
         */
        protected void beforeFlush() {}

        abstract org.cydebex.core.model.Model createStorage();

        /**
         * Flushes, copies totals through beforeFlush, sets the record's time to the first atom's
         * time and its duration to the span, then saves the record through the sensors database.
         */
        public final void commit() {
            if (firstTime == null) {
                return;
            }

            flushBatch();
            beforeFlush();

            getState().getTimeState().set(firstTime);
            getState().getDurationState().set(duration == null ? 0L : duration);

            context.getProject().getSourceDb().getSensorsDb().updateSensor(getState());
        }
    }

    /**
     * Adds row assembly to the timeline: parseValue writes column values into a draft atom for the
     * current row, and emitAtom turns that draft into a timeline atom at the row's time.
     */
    abstract static class SensorChannel<S extends Sensor, P extends SensorAtom> extends ChannelBase<S, P> {
        /**
         * Draft atom of the row being read. It hides ChannelBase.currentAtom, which in this class
         * is reached as super.currentAtom and still means the newest timeline atom; getCurrent
         * also returns that timeline atom.
         */
        protected P currentAtom;

        /**
         * Set once a column of the current row parsed; cleared by emitAtom.
         */
        private boolean hasData;

        protected SensorChannel(TelemigerSource context, String sensorType, String sensorId) {
            super(context, sensorType, sensorId);
        }

        abstract P createAtom();

        /**
         * Creates the draft on the first parsed value of a row, so every column of the row writes
         * into the same atom.
         */
        protected final P getCurrentAtom() {
            if (currentAtom == null) {
                currentAtom = this.createAtom();
            }
            return currentAtom;
        }

        /**
         * Returns whether the column type belongs to this channel; only then does the channel
         * count as having data for the row.
         */
        final boolean accept(Column column, Object value) {
            boolean parsed = parseValue(column, value);
            if (!parsed) {
                return false;
            }
            hasData = true;
            return true;
        }

        protected abstract boolean parseValue(Column column, Object value);

        /**
         * By default the draft stays as parsed; overrides fill fields the row left at zero from
         * the newest timeline atom.
         */
        protected void mergeAtoms(P previous, P current) {}

        /**
         * By default every draft is accepted; overrides reject drafts without a usable reading.
         */
        protected boolean isValid(P currentAtom) {
            return true;
        }


        /**
         * Returns false without touching any state when no column of this row parsed. Otherwise
         * the draft is merged with the newest timeline atom, the draft slot is cleared, and the
         * draft is checked and then passed to addAtom at the row time.
         */
        final boolean emitAtom(long timeRaw) {
            if (!hasData) {
                return false;
            }

            P previous = currentAtom;
            // The atom built from this row is merged with the last atom added to the timeline.
            mergeAtoms(previous, super.currentAtom);
            // Cleared before validation, so a rejected draft never carries into the next row.
            currentAtom = null;
            hasData = false;

            if (!isValid(previous)) {
                return false;
            }

            return addAtom(previous, timeRaw);
        }

    }

    /**
     * Counter and rpm come from WHEEL_COUNTER and WHEEL_RPM columns; any other type routed here is
     * refused.
     */
    static final class WheelChannel extends SensorChannel<WheelSensor, WheelSensorAtom> {

        WheelChannel(TelemigerSource context, String sensorId) {
            super(context, "wheel", sensorId);
        }

        @Override
        WheelSensorAtom createAtom() {
            return new WheelSensorAtom();
        }

        @Override
        WheelSensorAtom[] createArray() {
            return new WheelSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new WheelSourceModel();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            return switch (column.getType()) {
                case WHEEL_COUNTER -> {
                    getCurrentAtom().counter = ((Number) value).longValue();
                    yield true;
                }
                case WHEEL_RPM -> {
                    getCurrentAtom().rpm = ((Number) value).doubleValue();
                    yield true;
                }
                default -> false;
            };
        }

        @Override
        protected void mergeAtoms(WheelSensorAtom previous, WheelSensorAtom current) {
            if (current == null) {
                return;
            }
            // A zero field counts as not given and takes the newest atom's value, so a row with
            // only rpm keeps the last counter. A real reading of exactly 0 is replaced the same
            // way.
            if (previous.counter == 0L) {
                previous.counter = current.counter;
            }
            if (previous.rpm == 0.0) {
                previous.rpm = current.rpm;
            }
        }

        @Override
        protected boolean isValid(WheelSensorAtom currentAtom) {
            // Every accepted atom has a non-zero field, so after merging a draft is both-zero only
            // while the channel has no accepted atom yet.
            return !(currentAtom.counter == 0L && currentAtom.rpm == 0.0);
        }

        @Override
        protected void linkAtoms(WheelSensorAtom a0, WheelSensorAtom a1) {
            // E.g. counter 100 then 112 gives the earlier atom a counterDelta of 12.
            a0.counterDelta = a1.counter - a0.counter;
            a0.rpmDelta = a1.rpm - a0.rpm;
        }

        @Override
        void flushBuffer() {
            getState().getWheelSensorDataDb()
                    .insertAtoms(getState(), (WheelSensorAtom[]) atoms);
        }
    }

    /**
     * Same merge, validity and delta rules as the wheel channel, applied to CADENC_COUNTER and
     * CADENC_RPM columns.
     */
    static final class CadenceChannel extends SensorChannel<CadencSensor, CadencSensorAtom> {

        CadenceChannel(TelemigerSource context, String sensorId) {
            super(context, "cadenc", sensorId);
        }

        @Override
        CadencSensorAtom createAtom() {
            return new CadencSensorAtom();
        }

        @Override
        CadencSensorAtom[] createArray() {
            return new CadencSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new CadenceSourceModel();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            return switch (column.getType()) {
                case CADENC_COUNTER -> {
                    getCurrentAtom().counter = ((Number) value).longValue();
                    yield true;
                }
                case CADENC_RPM -> {
                    getCurrentAtom().rpm = ((Number) value).doubleValue();
                    yield true;
                }
                default -> false;
            };
        }

        @Override
        protected void mergeAtoms(CadencSensorAtom previous, CadencSensorAtom current) {
            if (current == null) {
                return;
            }
            if (previous.counter == 0L) {
                previous.counter = current.counter;
            }
            if (previous.rpm == 0.0) {
                previous.rpm = current.rpm;
            }
        }

        @Override
        protected boolean isValid(CadencSensorAtom currentAtom) {
            return !(currentAtom.counter == 0L && currentAtom.rpm == 0.0);
        }

        @Override
        protected void linkAtoms(CadencSensorAtom a0, CadencSensorAtom a1) {
            a0.counterDelta = a1.counter - a0.counter;
            a0.rpmDelta = a1.rpm - a0.rpm;
        }

        @Override
        void flushBuffer() {
            getState().getCadencSensorDataDb()
                    .insertAtoms(getState(), (CadencSensorAtom[]) atoms);
        }
    }

    /**
     * Distance from WHEEL_DISTANCE columns in thousandths, with speed derived by the atom class
     * and the largest values kept for the record.
     */
    static final class DistanceChannel extends SensorChannel<DistanceSensor, DistanceSensorAtom> {

        /**
         * Largest distance and speed seen while linking; beforeFlush writes them to the record.
         */
        private long maxDistance;
        private int maxSpeed;

        DistanceChannel(TelemigerSource context, String sensorId) {
            super(context, "distance", sensorId);
        }

        @Override
        DistanceSensorAtom createAtom() {
            return new DistanceSensorAtom();
        }

        @Override
        DistanceSensorAtom[] createArray() {
            return new DistanceSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.DistanceSensor();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            if (column.getType() != ColumnType.WHEEL_DISTANCE) {
                return false;
            }
            // E.g. 1.5 becomes 1500.
            getCurrentAtom().distance = toMilliLong((Number) value);
            return true;
        }

        @Override
        protected boolean isValid(DistanceSensorAtom currentAtom) {
            // Zero or negative readings are dropped, and no merge fills them, since this channel
            // keeps the default mergeAtoms.
            return currentAtom.distance > 0L;
        }

        /**
         * Fills the earlier atom's distance delta, asks it for the next speed, then sets its speed
         * delta. The first atom is never a1, so it keeps its default speed.
         */
        private void updateDistance(DistanceSensorAtom a0, DistanceSensorAtom a1) {
            a0.distanceDelta = a1.distance - a0.distance;
            a1.speed = a0.calcNextSpeed();
            a0.speedDelta = a1.speed - a0.speed;
            // Maxima come only from linked pairs, so a channel with a single atom leaves both at
            // 0.
            maxDistance = Math.max(maxDistance, a1.distance);
            maxSpeed = Math.max(maxSpeed, Math.max(a0.speed, a1.speed));
        }

        @Override
        protected void linkAtoms(DistanceSensorAtom a0, DistanceSensorAtom a1) {
            updateDistance(a0, a1);
        }

        @Override
        protected void beforeFlush() {
            getState().getDistance().set(maxDistance);
            getState().getSpeedMax().set(maxSpeed);
        }

        @Override
        void flushBuffer() {
            getState().getDistanceSensorDataDb().insertAtoms(getState(), (DistanceSensorAtom[]) atoms);
        }
    }

    /**
     * Speed from WHEEL_SPEED columns in thousandths, with the largest speed kept for the record.
     */
    static final class SpeedChannel extends SensorChannel<SpeedSensor, SpeedSensorAtom> {

        private int maxSpeed;

        SpeedChannel(TelemigerSource context, String sensorId) {
            super(context, "speed", sensorId);
        }

        @Override
        SpeedSensorAtom createAtom() {
            return new SpeedSensorAtom();
        }

        @Override
        SpeedSensorAtom[] createArray() {
            return new SpeedSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new SpeedMaxSourceModel();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            if (column.getType() != ColumnType.WHEEL_SPEED) {
                return false;
            }
            // The value must arrive as a Double; 5.5 gives 5500.
            getCurrentAtom().speed = toMilliIntBoxed((Double) value);
            return true;
        }

        @Override
        protected boolean isValid(SpeedSensorAtom currentAtom) {
            // Zero or negative speeds are dropped, and no merge fills them.
            return currentAtom.speed > 0;
        }

        private void updateSpeed(SpeedSensorAtom a0, SpeedSensorAtom a1) {
            a0.speedDelta = a1.speed - a0.speed;
            // E.g. speeds 5000 then 6200 give the earlier atom a speedDelta of 1200 and raise
            // maxSpeed to 6200.
            maxSpeed = Math.max(maxSpeed, Math.max(a0.speed, a1.speed));
        }

        @Override
        protected void linkAtoms(SpeedSensorAtom a0, SpeedSensorAtom a1) {
            updateSpeed(a0, a1);
        }

        @Override
        protected void beforeFlush() {
            getState().getSpeedMax().set(maxSpeed);
        }

        @Override
        void flushBuffer() {
            getState().getSpeedSensorDataDb().insertAtoms(getState(), (SpeedSensorAtom[]) atoms);
        }
    }

    /**
     * Pressure in pascals, whichever of the four units the column uses.
     */
    static final class PressureChannel extends SensorChannel<PressureSensor, PressureSensorAtom> {

        PressureChannel(TelemigerSource context, String sensorId) {
            super(context, "pressure", sensorId);
        }

        @Override
        PressureSensorAtom createAtom() {
            return new PressureSensorAtom();
        }

        @Override
        PressureSensorAtom[] createArray() {
            return new PressureSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.PressureSensor();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            return switch (column.getType()) {
                case PRESSURE_PA -> {
                    // Pascal values arrive as Integer and are taken unchanged.
                    getCurrentAtom().pressure = (Integer) value;
                    yield true;
                }
                case PRESSURE_HPA, PRESSURE_MBAR -> {
                    // E.g. 1013.25 hPa gives 101325.
                    getCurrentAtom().pressure = (int) Math.round((Double) value * 100.0);
                    yield true;
                }
                case PRESSURE_MMHG -> {
                    // E.g. 760 mmHg gives 101325 after rounding.
                    getCurrentAtom().pressure = (int) Math.round((Double) value * 133.322387415);
                    yield true;
                }
                default -> false;
            };
        }

        @Override
        protected void mergeAtoms(PressureSensorAtom previous, PressureSensorAtom current) {
            // A zero draft takes the newest atom's pressure, so once one positive reading exists,
            // later drafts cannot fail isValid.
            if (previous.pressure == 0 && current != null) {
                previous.pressure = current.pressure;
            }
        }

        @Override
        protected boolean isValid(PressureSensorAtom currentAtom) {
            // So a zero reading is dropped only while the channel has no accepted atom.
            return currentAtom.pressure > 0;
        }

        @Override
        protected void linkAtoms(PressureSensorAtom a0, PressureSensorAtom a1) {
            // E.g. 101325 then 101300 gives the earlier atom a pressureDelta of -25.
            a0.pressureDelta = a1.pressure - a0.pressure;
        }

        @Override
        void flushBuffer() {
            getState().getPressureSensorDataDb()
                    .insertAtoms(getState(), (PressureSensorAtom[]) atoms);
        }
    }

    /**
     * Temperature from METEO_TEMPERATURE or TEMPERATURE columns. isValid is not overridden here,
     * so every draft is accepted, zero readings included.
     */
    static final class TemperatureChannel extends SensorChannel<TemperatureSensor, TemperatureSensorAtom> {

        TemperatureChannel(TelemigerSource context, String sensorId) {
            super(context, "temperature", sensorId);
        }

        @Override
        TemperatureSensorAtom createAtom() {
            return new TemperatureSensorAtom();
        }

        @Override
        TemperatureSensorAtom[] createArray() {
            return new TemperatureSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new TemperatureSourceModel();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            if (column.getType() != ColumnType.METEO_TEMPERATURE && column.getType() != ColumnType.TEMPERATURE) {
                return false;
            }
            getCurrentAtom().temperature = (Double) value;
            return true;
        }

        @Override
        protected void mergeAtoms(TemperatureSensorAtom previous, TemperatureSensorAtom current) {
            // A reading of exactly 0.0 is replaced by the newest atom's temperature when one
            // exists; only the very first atom can stay at 0.0 this way.
            if (previous.temperature == 0.0 && current != null) {
                previous.temperature = current.temperature;
            }
        }

        @Override
        protected void linkAtoms(TemperatureSensorAtom a0, TemperatureSensorAtom a1) {
            a0.temperatureDelta = a1.temperature - a0.temperature;
        }

        @Override
        void flushBuffer() {
            getState().getTemperatureSensorDataDb().insertAtoms(getState(), (TemperatureSensorAtom[]) atoms);
        }
    }

    /**
     * Tilt angles from GA_ANGLE and TILT columns, which share the same two fields; if both kinds
     * are set under one name, the later column in the row wins.
     */
    static final class TiltChannel extends SensorChannel<TiltSensor, TiltSensorAtom> {

        TiltChannel(TelemigerSource context, String sensorId) {
            super(context, "tilt", sensorId);
        }

        @Override
        TiltSensorAtom createAtom() {
            return new TiltSensorAtom();
        }

        @Override
        TiltSensorAtom[] createArray() {
            return new TiltSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new TiltSourceModel();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            return switch (column.getType()) {
                case GA_ANGLE_X, TILT_X -> {
                    getCurrentAtom().tiltX = (Double) value;
                    yield true;
                }
                case GA_ANGLE_Y, TILT_Y -> {
                    getCurrentAtom().tiltY = (Double) value;
                    yield true;
                }
                default -> false;
            };
        }

        @Override
        protected void mergeAtoms(TiltSensorAtom previous, TiltSensorAtom current) {
            if (current == null) {
                return;
            }
            // Each axis is filled on its own, so a row with only x keeps the last y. isValid is
            // not overridden, so an all-zero first atom is still accepted.
            if (previous.tiltX == 0.0) {
                previous.tiltX = current.tiltX;
            }
            if (previous.tiltY == 0.0) {
                previous.tiltY = current.tiltY;
            }
        }

        @Override
        protected void linkAtoms(TiltSensorAtom a0, TiltSensorAtom a1) {
            // E.g. tiltX 2.0 then 3.5 gives the earlier atom a tiltXDelta of 1.5.
            a0.tiltXDelta = a1.tiltX - a0.tiltX;
            a0.tiltYDelta = a1.tiltY - a0.tiltY;
        }

        @Override
        void flushBuffer() {
            getState().getTiltSensorDataDb()
                    .insertAtoms(getState(), (TiltSensorAtom[]) atoms);
        }
    }

    /**
     * The flags mark which fields the current row set; the others are carried over from the last atom,
     * and power is derived from voltage and current unless it was given.
     */
    static final class ElectricChannel extends SensorChannel<ElectricSensor, ElectricSensorAtom> {

        /**
         * Set by parseValue for the draft being built and cleared in mergeAtoms, so they describe
         * only the row now being emitted.
         */
        private boolean hasVoltage;
        private boolean hasCurrent;
        private boolean hasPower;

        ElectricChannel(TelemigerSource context, String sensorId) {
            super(context, "electric", sensorId);
        }

        @Override
        ElectricSensorAtom createAtom() {
            return new ElectricSensorAtom();
        }

        @Override
        ElectricSensorAtom[] createArray() {
            return new ElectricSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.ElectricSensor();
        }

        @Override
        protected boolean parseValue(Column column, Object value) {
            return switch (column.getType()) {
                case WATT_VOLTAGE, ELECTRIC_VOLTAGE -> {
                    getCurrentAtom().voltage = (Double) value;
                    hasVoltage = true;
                    yield true;
                }
                case WATT_AMPERAGE, ELECTRIC_CURRENT -> {
                    getCurrentAtom().current = (Double) value;
                    hasCurrent = true;
                    yield true;
                }
                // Power given in the row is kept as it is, even when voltage or current also
                // changed.
                case ELECTRIC_POWER -> {
                    getCurrentAtom().power = (Double) value;
                    hasPower = true;
                    yield true;
                }
                default -> false;
            };
        }

        @Override
        protected void mergeAtoms(ElectricSensorAtom previous, ElectricSensorAtom current) {
            if (current != null) {
                if (!hasVoltage) {
                    previous.voltage = current.voltage;
                }
                if (!hasCurrent) {
                    previous.current = current.current;
                }
                if (!hasPower) {
                    previous.power = current.power;
                }
            }
            // When power was not given it is always recomputed from the merged voltage and
            // current; e.g. a row with only voltage 12.0 after an atom with current 2.0 keeps
            // current 2.0 and gets power from calcPowerByVoltageCurrent on 12.0 and 2.0.
            if (!hasPower && (hasVoltage || hasCurrent || current != null)) {
                previous.power = previous.calcPowerByVoltageCurrent();
            }
            // Reset here because mergeAtoms runs exactly once per emitted draft.
            hasVoltage = false;
            hasCurrent = false;
            hasPower = false;
        }

        @Override
        protected boolean isValid(ElectricSensorAtom currentAtom) {
            // E.g. a first row carrying only power has zero voltage and current and is dropped.
            return !(currentAtom.voltage == 0.0 && currentAtom.current == 0.0);
        }

        @Override
        protected void linkAtoms(ElectricSensorAtom a0, ElectricSensorAtom a1) {
            a0.voltageDelta = a1.voltage - a0.voltage;
            a0.currentDelta = a1.current - a0.current;
            a0.powerDelta = a1.power - a0.power;
        }

        @Override
        void flushBuffer() {
            getState().getElectricSensorDataDb()
                    .saveAtoms(getState(), (ElectricSensorAtom[]) atoms);
        }

    }

    /**
     * One geo sensor per aggregator, without a channel key, built from GEO_LAT and GEO_LON
     * columns.
     */
    static final class GeoChannel extends ChannelBase<GeoSensor, GeoSensorAtom> {

        /**
         * Receives every coordinate pair the channel keeps; beforeFlush stores it as the record's
         * bounds.
         */
        private final LonLatBounds geoCalculator = new LonLatBounds();

        /**
         * Last coordinates seen, used to complete a row that carries only one of them.
         */
        private Double lastLat;
        private Double lastLon;

        GeoChannel(TelemigerSource context) {
            super(context, GEO_KEY, null);
        }

        /**
         * Scans the whole row, and when several latitude or longitude columns are set, the last
         * one wins. Returns true only when a new geo atom was added.
         */
        final boolean acceptRow(Object[] values, Column[] columns, long timeRaw) {
            Double lat = null;
            Double lon = null;

            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    continue;
                }
                switch (columns[i].getType()) {
                    case GEO_LAT -> lat = (Double) values[i];
                    case GEO_LON -> lon = (Double) values[i];
                    default -> {
                    }
                }
            }

            if (lat == null && lon == null) {
                return false;
            }
            // E.g. a row with only lat 48.1 after a row at 48.0 and 11.5 gives the pair 48.1 and
            // 11.5.
            if (lat == null) {
                lat = lastLat;
            }
            if (lon == null) {
                lon = lastLon;
            }
            // Until a full pair has been seen, a single coordinate cannot be completed and the row
            // adds no geo atom.
            if (lat == null || lon == null) {
                return false;
            }

            // Updated before addAtom, so a pair refused for its time still fills later rows and
            // still reaches geoCalculator.
            lastLat = lat;
            lastLon = lon;
            geoCalculator.setLat(lat);
            geoCalculator.setLon(lon);

            GeoSensorAtom atom = new GeoSensorAtom();
            atom.lat = lat;
            atom.lon = lon;
            return addAtom(atom, timeRaw);
        }

        @Override
        GeoSensorAtom[] createArray() {
            return new GeoSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.desktop.model.Sensor createStorage() {
            return new com.dradara.desktop.model.GeoSensor();
        }

        private static void computeDeltas(GeoSensorAtom a0, GeoSensorAtom a1) {
            a0.latDelta = a1.lat - a0.lat;
            // Deltas sit on the earlier atom, e.g. lat 48.0 then 48.1 gives a latDelta of about
            // 0.1.
            a0.lonDelta = a1.lon - a0.lon;
        }

        @Override
        protected void linkAtoms(GeoSensorAtom a0, GeoSensorAtom a1) {
            computeDeltas(a0, a1);
        }

        @Override
        protected void beforeFlush() {
            // The zoom bit set here is the same level, 19, that flushBuffer passes with each
            // batch.
            getState().getBounds().set(geoCalculator);
            getState().getZooms().setBit(19);
        }

        @Override
        void flushBuffer() {
            getState().getGeoSensorDataDb().saveAtoms(getState(), 19, (GeoSensorAtom[]) atoms);
        }
    }

    /**
     * One elevation sensor per aggregator, without a channel key, built from GEO_ALT columns in
     * thousandths.
     */
    static final class ElevationChannel extends ChannelBase<ElevationSensor, ElevationSensorAtom> {

        private Integer firstElevation;
        private Integer lastElevation;

        ElevationChannel(TelemigerSource context) {
            super(context, "elevation", null);
        }

        /**
         * Only the first set GEO_ALT column counts; the break skips any later ones.
         */
        final boolean acceptRow(Object[] values, Column[] columns, long timeRaw) {
            Integer elevation = null;

            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    continue;
                }
                if (columns[i].getType() == ColumnType.GEO_ALT) {
                    elevation = toMilliInt((Number) values[i]);
                    break;
                }
            }

            if (elevation == null) {
                return false;
            }

            // firstElevation comes from the first altitude seen, even if addAtom then refuses that
            // atom for its time.
            lastElevation = elevation;
            if (firstElevation == null) {
                firstElevation = elevation;
            }

            ElevationSensorAtom atom = new ElevationSensorAtom();
            atom.elevation = elevation;
            // E.g. a first altitude of 100.0 gives 100000; a later 102.5 gives elevation 102500
            // and elevationFull 2500.
            atom.elevationFull = elevation - firstElevation;
            return addAtom(atom, timeRaw);
        }

        private Integer getLastElevation() {
            return lastElevation;
        }

        @Override
        ElevationSensorAtom[] createArray() {
            return new ElevationSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.ElevationSensor();
        }

        private static void computeDeltas(ElevationSensorAtom a0, ElevationSensorAtom a1) {
            // E.g. 100000 then 102500 gives the earlier atom an elevationDelta of 2500.
            a0.elevationDelta = a1.elevation - a0.elevation;
        }

        @Override
        void flushBuffer() {
            getState().getElevationSensorDataDb().saveAtoms(getState(), (ElevationSensorAtom[]) atoms);
        }

        @Override
        protected void linkAtoms(ElevationSensorAtom a0, ElevationSensorAtom a1) {
            computeDeltas(a0, a1);
        }
    }

    /**
     * An inner class so it can read the aggregator's geo and elevation channels. It keeps a
     * distance record under the geo key, whose parent is the geo record.
     */
    final class GeoDistanceChannel extends ChannelBase<DistanceSensor, DistanceSensorAtom> {

        /**
         * Running sum of segment lengths; it is also the distance written to the record.
         */
        private long totalDistance;
        private int maxSpeed;

        GeoDistanceChannel(TelemigerSource context) {
            super(context, "distance", GEO_KEY);
        }

        /**
         * Adds an empty atom whenever the geo channel has a current atom. Its values are filled in
         * linkAtoms when the next one arrives, from the geo atoms that have just been paired.
         */
        final boolean emitDistance(long timeRaw) {
            if (geoChannel.getCurrent() == null) {
                return false;
            }
            DistanceSensorAtom atom = new DistanceSensorAtom();
            return addAtom(atom, timeRaw);
        }

        @Override
        DistanceSensorAtom[] createArray() {
            return new DistanceSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.DistanceSensor();
        }

        /**
         * Runs while the geo channel's previous atom is the start of the newest segment. The
         * length comes from GeoUtils.distance on that atom's lat and lon, its getNextLat and
         * getNextLon, and the last two elevations divided by 1000, and the result is multiplied by
         * 1000.
         */
        private void updateDistance(DistanceSensorAtom a0, DistanceSensorAtom a1) {
            GeoSensorAtom geoA0 = geoChannel.getPrevious();
            if (geoA0 == null) {
                return;
            }

            int elevation0 = elevationChannel.getPrevious() == null ? 0 : elevationChannel.getPrevious().elevation;
            // With no elevation seen both heights are 0. With only one elevation atom the segment
            // starts at 0 and ends at that elevation.
            int elevation1 = elevationChannel.getCurrent() == null ? elevation0 : elevationChannel.getCurrent().elevation;

            Double distance = GeoUtils.distance(
                    geoA0.lat,
                    geoA0.getNextLat(),
                    geoA0.lon,
                    geoA0.getNextLon(),
                    elevation0 / 1000.0,
                    elevation1 / 1000.0
            ) * 1000.0;

            // E.g. a total of 5000 and a segment of 1234.7 give a0.distance 5000, a distanceDelta
            // of 1234 (longValue drops the fraction) and a new total of 6234.
            a0.distance = totalDistance;
            a0.distanceDelta = distance.longValue();
            totalDistance += a0.distanceDelta;

            a1.speed = a0.calcNextSpeed();
            a0.speedDelta = a1.speed - a0.speed;
            maxSpeed = Math.max(maxSpeed, Math.max(a0.speed, a1.speed));
        }

        /**
         * Reached from onStateLoaded, so it runs only when the record is created, not when an
         * existing one is found; it resolves the geo record as well.
         */
        private void bindRecord(DistanceSensor record) {
            record.setParentSensors(geoChannel.getState());
        }

        @Override
        protected void linkAtoms(DistanceSensorAtom a0, DistanceSensorAtom a1) {
            updateDistance(a0, a1);
        }

        @Override
        protected void beforeFlush() {
            getState().getDistance().set(totalDistance);
            getState().getSpeedMax().set(maxSpeed);
        }

        @Override
        void flushBuffer() {
            getState().getDistanceSensorDataDb().insertAtoms(getState(), (DistanceSensorAtom[]) atoms);
        }

        @Override
        protected void onStateLoaded(DistanceSensor created) {
            bindRecord(created);
        }
    }

    /**
     * Speed under the geo key taken from the geo distance atoms, with the largest value kept for
     * the record and the distance record as parent.
     */
    final class GeoSpeedChannel extends ChannelBase<SpeedSensor, SpeedSensorAtom> {

        private int maxSpeed;

        GeoSpeedChannel(TelemigerSource context) {
            super(context, "speed", GEO_KEY);
        }

        /**
         * Called right after emitDistance in onRow, so each speed atom pairs with the distance
         * atom from the same row.
         */
        final boolean emitSpeed(long timeRaw) {
            if (geoDistanceChannel.getCurrent() == null) {
                return false;
            }
            SpeedSensorAtom atom = new SpeedSensorAtom();
            return addAtom(atom, timeRaw);
        }

        @Override
        SpeedSensorAtom[] createArray() {
            return new SpeedSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new SpeedMaxSourceModel();
        }

        /**
         * At this point the distance channel's previous atom has just been linked by emitDistance
         * and holds the segment's speed and speed delta; a1 gets that atom's getNextSpeed.
         */
        private void updateSpeed(SpeedSensorAtom a0, SpeedSensorAtom a1) {
            DistanceSensorAtom distanceA0 = geoDistanceChannel.getPrevious();
            if (distanceA0 == null) {
                return;
            }

            a0.speed = distanceA0.speed;
            a0.speedDelta = distanceA0.speedDelta;
            a1.speed = distanceA0.getNextSpeed();
            maxSpeed = Math.max(maxSpeed, Math.max(a0.speed, a1.speed));
        }

        private void bindRecord(SpeedSensor record) {
            record.setParentSensors(geoDistanceChannel.getState());
        }

        @Override
        protected void linkAtoms(SpeedSensorAtom a0, SpeedSensorAtom a1) {
            updateSpeed(a0, a1);
        }

        @Override
        protected void beforeFlush() {
            getState().getSpeedMax().set(maxSpeed);
        }

        @Override
        void flushBuffer() {
            getState().getSpeedSensorDataDb().insertAtoms(getState(), (SpeedSensorAtom[]) atoms);
        }

        @Override
        protected void onStateLoaded(SpeedSensor created) {
            bindRecord(created);
        }
    }

    /**
     * Slope under the geo key, built from the paired distance and elevation atoms, with climb
     * totals kept for the record.
     */
    final class GeoSlopeChannel extends ChannelBase<SlopeSensor, SlopeSensorAtom> {

        /**
         * Slope percents at or beyond plus or minus this value mark an atom as climbing (1) or
         * descending (-1); anything between gets 0.
         */
        private static final float SLOPE_LIMIT = 100.0f;

        /**
         * eleUp sums positive elevation deltas and eleDown sums negative ones, so eleDown stays at
         * or below 0; e.g. deltas +300, -200 and +50 give 350 and -200.
         */
        private int eleUp;
        private int eleDown;

        GeoSlopeChannel(TelemigerSource context) {
            super(context, "slope", GEO_KEY);
        }

        /**
         * Needs both a distance atom and an elevation atom, so geo rows before the first altitude
         * add no slope atom.
         */
        final boolean emitSlope(long timeRaw) {
            if (geoDistanceChannel.getCurrent() == null || elevationChannel.getCurrent() == null) {
                return false;
            }
            SlopeSensorAtom atom = new SlopeSensorAtom();
            return addAtom(atom, timeRaw);
        }

        @Override
        SlopeSensorAtom[] createArray() {
            return new SlopeSensorAtom[BATCH_SIZE];
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new ElevationSlope();
        }

        /**
         * Copies the just-linked segment's distance from the distance channel's previous atom and
         * its height from the elevation channel's previous atom into a0. It then updates the climb
         * totals and sets a1's slope percent and type.
         */
        private void updateSlope(SlopeSensorAtom a0, SlopeSensorAtom a1) {
            DistanceSensorAtom distanceA0 = geoDistanceChannel.getPrevious();
            ElevationSensorAtom elevationA0 = elevationChannel.getPrevious();
            if (distanceA0 == null || elevationA0 == null) {
                return;
            }

            a0.distance = distanceA0.distance;
            a0.distanceDelta = distanceA0.distanceDelta;
            a0.elevation = elevationA0.elevationFull;
            a0.elevationDelta = elevationA0.elevationDelta;

            if (a0.elevationDelta > 0) {
                eleUp += a0.elevationDelta;
            } else if (a0.elevationDelta < 0) {
                eleDown += a0.elevationDelta;
            }
            a1.eleUp = eleUp;
            a1.eleDown = eleDown;

            // intValue truncates toward zero, e.g. a getElevationPercent of 0.035 gives 3.
            a1.slopePercent = Float.valueOf(a0.getElevationPercent() * 100.0f).intValue();
            if (a1.slopePercent <= -SLOPE_LIMIT) {
                a1.slopeType = -1;
            } else if (a1.slopePercent >= SLOPE_LIMIT) {
                a1.slopeType = 1;
            } else {
                a1.slopeType = 0;
            }

            // Climb deltas sit on the earlier atom; e.g. eleUp 350 on a0 and 400 on a1 give an
            // eleUpDelta of 50.
            a0.eleUpDelta = a1.eleUp - a0.eleUp;
            a0.eleDownDelta = a1.eleDown - a0.eleDown;

            // distanceSlope adds up length over a run of atoms with the same slope type and
            // restarts at 0 when the type changes; e.g. 400 plus a distanceDelta of 150 gives 550
            // while the type holds.
            if (a0.slopeType == a1.slopeType) {
                a1.distanceSlope = a0.distanceSlope + a0.distanceDelta;
            } else {
                a1.distanceSlope = 0L;
            }
        }

        /**
         * Attaches the distance and elevation records as parents when the slope record is created,
         * resolving both if needed.
         */
        private void bindRecord(SlopeSensor record) {
            record.setParentSensors(geoDistanceChannel.getState(), elevationChannel.getState());
        }

        @Override
        protected void linkAtoms(SlopeSensorAtom a0, SlopeSensorAtom a1) {
            updateSlope(a0, a1);
        }

        @Override
        protected void beforeFlush() {
            // The totals written here are the final running sums from the whole file.
            getState().getEleUp().set(eleUp);
            getState().getEleDown().set(eleDown);
        }

        @Override
        void flushBuffer() {
            getState().getSlopeSensorDataDb().insertAtoms(getState(), (SlopeSensorAtom[]) atoms);
        }

        @Override
        protected void onStateLoaded(SlopeSensor created) {
            bindRecord(created);
        }
    }
}
