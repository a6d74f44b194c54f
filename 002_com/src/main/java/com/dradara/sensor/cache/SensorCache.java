/*
 * Turns parsed CSV telemetry rows into sensor atoms and stores them per sensor. For each row,
 * processRow finds the time and feeds column values to channels created on demand per column type
 * and channel key. It then fills the geo and elevation channels and, when a new geo point was
 * taken, the distance, speed and slope channels derived from it. Each channel holds its newest
 * atom until the next one arrives, computes deltas between the two, and saves completed atoms in
 * batches of BATCH_SIZE. The derived channels read the geo, elevation and distance-track channels'
 * current points, so the order of pushes within a row matters, and flush must be called after the
 * last row to write remaining batches and sensor summaries.
 */
package com.dradara.sensor.cache;

import com.dradara.project.Project;
import com.dradara.map.state.geo.LonLatBounds;
import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ElectricSensor;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.PressureSensor;
import com.dradara.sensor.ProjectItem;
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

/**
 * Rows arrive through processRow; startTime and stopTime follow the first and last row that
 * changed any channel.
 */
public class SensorCache extends CsvTrackReader {

    private static final Logger LOG = LoggerFactory.getLogger(SensorCache.class);
    /**
     * Capacity of every channel's atom array; a channel saves its batch as soon as this many
     * completed atoms have collected.
     */
    private static final int BATCH_SIZE = 128;
    /**
     * Sensor type of the geo channel and the channel key of the three sensors derived from it, so
     * getSensor finds those sensors by this pair in the list loaded by the constructor.
     */
    private static final String GEO_CHANNEL_NAME = "geo";

    /**
     * Every channel in creation order: the five fixed ones first, then on-demand ones as their
     * column types first carry a non-null value; flush walks this list.
     */
    private final List<SensorChannel<?, ?>> channels = new ArrayList<>();

    /**
     * On-demand channels keyed by the trimmed column channel key, so blank keys share one entry;
     * insertion order keeps emitAtom calls in the order the channels first appeared.
     */
    private final Map<String, WheelChannel> wheelChannels = new LinkedHashMap<>();
    private final Map<String, CadenceChannel> cadenceChannels = new LinkedHashMap<>();
    private final Map<String, DistanceChannel> distanceChannels = new LinkedHashMap<>();
    private final Map<String, SpeedChannel> speedChannels = new LinkedHashMap<>();
    private final Map<String, PressureChannel> pressureChannels = new LinkedHashMap<>();
    private final Map<String, TemperatureChannel> temperatureChannels = new LinkedHashMap<>();
    private final Map<String, TiltChannel> tiltChannels = new LinkedHashMap<>();
    private final Map<String, ElectricChannel> electricChannels = new LinkedHashMap<>();

    private final GeoChannel geoChannel;
    private final ElevationChannel elevationChannel;
    private final DistanceTrackChannel distanceTrackChannel;
    private final SpeedTrackChannel speedTrackChannel;
    private final SlopeChannel slopeChannel;
    /**
     * First and last time of a row that changed any channel; both stay null until such a row
     * arrives.
     */
    private Long startTime;
    private Long stopTime;

    /**
     * Clears the source's in-memory sensor list and reloads it from the project's sensor store
     * before any channel exists, so the list getSensor searches by type and channel key matches
     * the store.
     */
    public SensorCache(Project project, TelemigerSource telemiger) {
        super(project, telemiger);

        ((SensorList) telemiger.getSensorList()).clear();
        project.getSourceDb().getSensorsDb().loadSensors(telemiger);

        // The fixed channels are registered first, so flush writes and finishes geo, elevation,
        // distance track, speed track and slope in that order before any on-demand channel.
        geoChannel = addChannel(new GeoChannel(telemiger));
        elevationChannel = addChannel(new ElevationChannel(telemiger));
        distanceTrackChannel = addChannel(new DistanceTrackChannel(telemiger));
        speedTrackChannel = addChannel(new SpeedTrackChannel(telemiger));
        slopeChannel = addChannel(new SlopeChannel(telemiger));
    }

    /**
     * Returns 0 rather than null when no row changed any channel.
     */
    public Long getStartTime() {
        return startTime == null ? 0 : startTime;
    }

    public Long getStopTime() {
        return stopTime == null ? 0 : stopTime;
    }

    private <M extends SensorChannel<?, ?>> M addChannel(M channel) {
        channels.add(channel);
        return channel;
    }

    /**
     * Normalises a column's channel key: null or blank collapses to one empty key, anything else
     * is trimmed, so " L " and "L" share one channel.
     */
    private static String parseHeader(String channelName) {
        return channelName == null || channelName.isBlank() ? "" : channelName.trim();
    }

    /**
     * Gives the key stored on a new sensor: null for a blank key, otherwise the trimmed key.
     */
    private static String processLine(String line) {
        if (parseHeader(line).isEmpty()) {
            return null;
        }

        return parseHeader(line);
    }

    /**
     * Handles one parsed row. Rows without a time value are dropped entirely. Values are read in
     * two passes over the columns, then geo and elevation are pushed, then the track channels,
     * then every on-demand channel emits the atom built from this row.
     */
    @Override
    protected final void processRow(Object[] values) {
        var columns = getColumns();
        var time = findTimeValue(values, columns);
        if (time == null) {
            return;
        }

        // Becomes true when any channel accepted a value or pushed an atom; only then do startTime
        // and stopTime move.
        var dirty = false;

        // pass 1 – wheel/cadence data
        for (int col = 0; col < values.length; col++) {
            var value = values[col];
            if (value == null) {
                continue;
            }

            var column = columns[col];
            var channelName = column.getChannelKey();
            switch (column.getType()) {
                // WHEEL_SPEED and WHEEL_DISTANCE columns reach both this case and the distance and
                // speed channels in the next pass; WheelChannel.readValue rejects them, yet the
                // lookup still creates a wheel channel for the key, which then never pushes and is
                // skipped by finish.
                case WHEEL_RPM, WHEEL_SPEED, WHEEL_COUNTER, WHEEL_DISTANCE -> {
                    dirty |= wheelChannel(channelName).accept(column, value);
                }
                case CADENC_RPM, CADENC_COUNTER -> {
                    dirty |= cadenceChannel(channelName).accept(column, value);
                }
            }
        }

        // pass 1b – distance/speed/meteo/tilt/electric channels
        for (int col = 0; col < values.length; col++) {
            var value = values[col];
            if (value == null) {
                continue;
            }

            var column = columns[col];
            var channelName = column.getChannelKey();
            switch (column.getType()) {
                // The same column types as in the first pass, now routed to the channels that
                // store distance and speed themselves.
                case WHEEL_DISTANCE -> {
                    dirty |= distanceChannel(channelName).accept(column, value);
                }
                case WHEEL_SPEED -> {
                    dirty |= speedChannel(channelName).accept(column, value);
                }
                case PRESSURE_PA, PRESSURE_HPA, PRESSURE_MBAR, PRESSURE_MMHG -> {
                    dirty |= pressureChannel(channelName).accept(column, value);
                }
                case METEO_TEMPERATURE, TEMPERATURE -> {
                    dirty |= temperatureChannel(channelName).accept(column, value);
                }
                case GA_ANGLE_X, GA_ANGLE_Y, TILT_X, TILT_Y -> {
                    dirty |= tiltChannel(channelName).accept(column, value);
                }
                case ELECTRIC_POWER, ELECTRIC_CURRENT, ELECTRIC_VOLTAGE, WATT_AMPERAGE, WATT_VOLTAGE -> {
                    dirty |= electricChannel(channelName).accept(column, value);
                }
            }
        }

        // pass 2 – geo/elevation/distance/speed/slope + emit atoms
        var geoAccepted = geoChannel.acceptGeoRecord(values, columns, time);
        // The non-short-circuit | makes the elevation record be read even when geo already
        // returned true.
        dirty |= geoAccepted | elevationChannel.acceptElevationRecord(values, columns, time);

        // track channels derived from geo advance only on a new geo point
        if (geoAccepted) {
            // pushDistance must run before pushSpeed and pushSlope, since both read the distance
            // atom it completes in this same row.
            dirty |= distanceTrackChannel.pushDistance(time);
            dirty |= speedTrackChannel.pushSpeed(time);
            dirty |= slopeChannel.pushSlope(time);
        }

        // Each on-demand channel turns the values gathered in the passes above into one atom
        // stamped with this row's time.
        for (var channel : wheelChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : cadenceChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : distanceChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : speedChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : pressureChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : temperatureChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : tiltChannels.values()) {
            dirty |= channel.emitAtom(time);
        }
        for (var channel : electricChannels.values()) {
            dirty |= channel.emitAtom(time);
        }

        // Example: rows at 1000, 2000 and 3000 where only the first and last change data give
        // startTime 1000 and stopTime 3000.
        if (dirty) {
            if (startTime == null) {
                startTime = time;
            }
            stopTime = time;
        }
    }

    /**
     * Returns the first non-null column typed TIME, TIME_RAW_SEC or TIME_RAW_MS, or null if there
     * is none; the value must already be a Long, otherwise the cast throws.
     */
    private static Long findTimeValue(Object[] values, CsvTrackReader.Column[] columns) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                continue;
            }

            var type = columns[i].getType();
            if (type == CsvTrackReader.ColumnType.TIME
                    || type == CsvTrackReader.ColumnType.TIME_RAW_SEC
                    || type == CsvTrackReader.ColumnType.TIME_RAW_MS) {
                return (Long) values[i];
            }
        }

        return null;
    }

    /**
     * Returns the wheel channel for the key, creating it and registering it in channels on first
     * use; the map key is the trimmed key while the sensor's channel key is null for a blank one.
     * The other lookups below follow the same pattern.
     */
    private WheelChannel wheelChannel(String channelName) {
        return wheelChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new WheelChannel(getSource(), processLine(ch))));
    }

    private CadenceChannel cadenceChannel(String channelName) {
        return cadenceChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new CadenceChannel(getSource(), processLine(ch))));
    }

    private DistanceChannel distanceChannel(String channelName) {
        return distanceChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new DistanceChannel(getSource(), processLine(ch))));
    }

    private SpeedChannel speedChannel(String channelName) {
        return speedChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new SpeedChannel(getSource(), processLine(ch))));
    }

    private PressureChannel pressureChannel(String channelName) {
        return pressureChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new PressureChannel(getSource(), processLine(ch))));
    }

    private TemperatureChannel temperatureChannel(String channelName) {
        return temperatureChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new TemperatureChannel(getSource(), processLine(ch))));
    }

    private TiltChannel tiltChannel(String channelName) {
        return tiltChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new TiltChannel(getSource(), processLine(ch))));
    }

    private ElectricChannel electricChannel(String channelName) {
        return electricChannels.computeIfAbsent(parseHeader(channelName), ch -> addChannel(new ElectricChannel(getSource(), processLine(ch))));
    }

    private void flushChannels() {
        for (var channel : channels) {
            channel.flushBatch();
        }
    }

    /**
     * Must be called after the last row. Writes every pending batch first, then finishes each
     * channel, which stores summaries, time and duration on its sensor and updates it in the
     * store; channels that never accepted an atom are left untouched.
     */
    public final void flush() {
        for (var channel : channels) {
            channel.flushBatch();
        }

        for (var channel : channels) {
            channel.finish();
        }
    }

    /**
     * Scales by 1000 and rounds, null giving 0: 12.3456 becomes 12346. The int cast wraps for
     * results outside the int range, that is for inputs beyond about 2147483.647.
     */
    private static int toMilliInt(Number value) {
        if (value == null) {
            return 0;
        }

        return (int) Math.round(value.doubleValue() * 1000);
    }

    /**
     * Same scaling into a long, used for distance readings.
     */
    private static long toMilliLong(Number value) {
        if (value == null) {
            return 0;
        }

        return Math.round(value.doubleValue() * 1000);
    }

    /**
     * Chosen over the Number overload when the argument's static type is Double, as in
     * SpeedChannel.
     */
    private static int toMilliInt(Double value) {
        if (value == null) {
            return 0;
        }

        return (int) Math.round(value * 1000);
    }

    /**
     * Базовый канал сенсора: накапливает атомы и сохраняет их пачками.
     */
    abstract static class SensorChannel<S extends Sensor, P extends SensorAtom> {
        /**
         * Source whose sensor list and project store getSensor uses.
         */
        private final SourceNode source;
        private final String sensorType;
        private final String channelKey;
        /**
         * Resolved lazily by getSensor and cached for the channel's lifetime.
         */
        private S sensor;

        /**
         * Batch buffer of BATCH_SIZE slots, allocated on the first completed atom; slots from
         * batchCount on are null, and saveBatch receives the whole array.
         */
        protected P[] atoms;
        protected int batchCount;
        /**
         * Running index given to each accepted atom across all batches, starting at 0.
         */
        protected int atomIndex;
        /**
         * Most recent atom that has a successor and therefore final duration and deltas; derived
         * channels read it through getPoint.
         */
        protected P point;
        /**
         * Newest accepted atom, still waiting for its successor to get duration and deltas.
         */
        protected P tempPoint;

        /**
         * Time of the first accepted atom; null means the channel never accepted one.
         */
        private Long startTimeRaw;
        /**
         * Last accepted time minus startTimeRaw.
         */
        private Long elapsedTime;

        protected SensorChannel(TelemigerSource source, String sensorType, String channelKey) {
            this.source = source;
            this.sensorType = sensorType;
            this.channelKey = channelKey;
        }

        abstract P[] newAtomArray();

        abstract com.dradara.project.model.Sensor createDb();

        abstract void saveBatch();

        /**
         * Finds the sensor once and caches it: first by type and channel key in the source's list,
         * otherwise it creates one in the store, lets configureSensor set parent sensors before
         * insertion, and appends it to the list so later lookups for the same pair find it.
         */
        protected final S getSensor() {
            if (sensor != null) {
                return sensor;
            }
            var sen = source.getSensorList().getByTypeAndChannel(sensorType, channelKey);
            if (sen != null) {
                sensor = (S) sen;
                return sensor;
            }

            var db = ((ProjectItem) source).getProject().getSourceDb().getSensorsDb();
            sen = db.createSensor(source, sensorType);
            sen.setChannelKey(channelKey);
            configureSensor((S) sen);
            db.insertSensor(sen);
            ((SensorList) source.getSensorList()).add(sen);
            sensor = (S) sen;

            return sensor;
        }

        /**
         * Hook run on a newly created sensor before it is inserted; the track channels link their
         * parent sensors here.
         */
        protected void configureSensor(S sensor) {
        }

        public P getPoint() {
            return point;
        }

        public P getTempPoint() {
            return tempPoint;
        }

        /**
         * Keeps atoms one step behind: an accepted atom waits in tempPoint and enters the batch
         * only when the next arrives, gaining its duration and deltas then. Example with times
         * 100, 200, 300: A waits; B gives A duration 100 and puts A in atoms[0]; C does the same
         * for B. Returns false for a null atom or a time not after tempPoint's.
         */
        protected final boolean pushAtom(P point, long timeRaw) {
            if (point == null) {
                return false;
            }
            // Equal or earlier times are rejected, which keeps every duration positive and indexes
            // in time order.
            if (this.tempPoint != null && timeRaw <= this.tempPoint.timeRaw) {
                LOG.warn("TMG channel {}:{} skipped non-monotonic time {}", sensorType, channelKey, timeRaw);
                return false;
            }

            if (startTimeRaw == null) {
                startTimeRaw = timeRaw;
            }
            elapsedTime = timeRaw - startTimeRaw;

            point.timeRaw = timeRaw;
            point.index = atomIndex++;

            // The very first atom has nothing to complete, so it only becomes tempPoint.
            if (tempPoint == null) {
                tempPoint = point;
                return true;
            }

            // Deltas are written on the earlier atom, describing the change towards its successor.
            tempPoint.duration = point.timeRaw - tempPoint.timeRaw;
            computeDeltas(tempPoint, point);

            if (atoms == null) {
                atoms = newAtomArray();
            }
            atoms[batchCount++] = tempPoint;

            // Flushing here clears only the batch slots; point, set below, still refers to the
            // saved atom, so derived channels can read it.
            if (batchCount >= BATCH_SIZE) {
                flushBatch();
            }

            // Derived channels read point as the atom just completed by this push.
            this.point = tempPoint;
            this.tempPoint = point;
            return true;
        }

        /**
         * Hook for per-type deltas and running totals, called with the earlier atom and its
         * successor.
         */
        protected void computeDeltas(P last, P point) {
        }

        /**
         * Saves the filled part of the batch and nulls its slots so the array can be reused; does
         * nothing when no atom is waiting.
         */
        public final void flushBatch() {
            if (atoms == null || batchCount == 0) {
                return;
            }

            saveBatch();

            for (var i = 0; i < batchCount; i++) {
                atoms[i] = null;
            }
            batchCount = 0;
        }

        protected void onFinish() {
        }

        /**
         * Skips channels that never accepted an atom, so no sensor is created for them. Otherwise
         * it writes the rest of the batch, lets onFinish store summaries, then records the first
         * time and elapsed duration and updates the sensor; getSensor may create the sensor here
         * when no batch was ever saved.
         */
        public final void finish() {
            if (startTimeRaw == null) {
                return;
            }

            flushBatch();
            onFinish();
            getSensor().getTimeState().set(startTimeRaw);
            getSensor().getDurationState().set(elapsedTime == null ? 0 : elapsedTime);
            ((ProjectItem) source).getProject().getSourceDb().getSensorsDb().updateSensor(getSensor());
        }
    }

    /**
     * Channel fed column by column: readValue fills a per-row atom, and emitAtom completes it once
     * all columns of the row have been read.
     */
    abstract static class AtomChannel<S extends Sensor, P extends SensorAtom> extends SensorChannel<S, P> {
        /**
         * Atom being filled from the current row; null between rows.
         */
        protected P currentAtom;
        /**
         * True once readValue accepted any column this row; without it emitAtom pushes nothing.
         */
        private boolean hasValue;

        protected AtomChannel(TelemigerSource source, String sensorType, String channelKey) {
            super(source, sensorType, channelKey);
        }

        abstract P newAtom();

        protected final P getOrCreateAtom() {
            if (currentAtom == null) {
                currentAtom = newAtom();
            }
            return currentAtom;
        }

        /**
         * Returns false without touching the row state when the column type does not belong to
         * this channel.
         */
        final boolean accept(CsvTrackReader.Column column, Object value) {
            if (!readValue(column, value)) {
                return false;
            }
            hasValue = true;
            return true;
        }

        protected abstract boolean readValue(CsvTrackReader.Column column, Object value);

        /**
         * Hook to fill fields this row did not supply from next, the channel's newest atom
         * (tempPoint), which is null before the first push.
         */
        protected void mergeAtom(P target, P next) {
        }

        protected boolean isValid(P atom) {
            return true;
        }

        /**
         * Completes the row's atom: fills missing fields from the previous atom, resets the row
         * state, then pushes if isValid accepts it. The reset comes before validation, so a
         * rejected atom is dropped and the next row starts fresh.
         */
        final boolean emitAtom(long timeRaw) {
            if (!hasValue) {
                return false;
            }
            var atom = currentAtom;
            mergeAtom(atom, tempPoint);
            currentAtom = null;
            hasValue = false;
            if (!isValid(atom)) {
                return false;
            }
            return pushAtom(atom, timeRaw);
        }
    }

    /**
     * Wheel atoms from WHEEL_RPM and WHEEL_COUNTER columns; speed and distance columns are
     * rejected here.
     */
    static final class WheelChannel extends AtomChannel<WheelSensor, WheelSensorAtom> {
        WheelChannel(TelemigerSource source, String channelName) {
            super(source, "wheel", channelName);
        }

        @Override
        final WheelSensorAtom newAtom() {
            return new WheelSensorAtom();
        }

        @Override
        final WheelSensorAtom[] newAtomArray() {
            return new WheelSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new WheelSourceModel();
        }

        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            switch (column.getType()) {
                case WHEEL_RPM -> getOrCreateAtom().rpm = ((Number) value).doubleValue();
                case WHEEL_COUNTER -> getOrCreateAtom().counter = ((Number) value).longValue();
                default -> {
                    return false;
                }
            }
            return true;
        }

        /**
         * Carries the previous counter and rpm into fields left at 0, so a row with counter 500
         * after an atom with rpm 60 yields counter 500 and rpm 60; a reading of exactly 0 is
         * handled the same as a missing one.
         */
        @Override
        protected void mergeAtom(WheelSensorAtom target, WheelSensorAtom next) {
            if (next == null) {
                return;
            }
            if (target.counter == 0L) {
                target.counter = next.counter;
            }
            if (target.rpm == 0D) {
                target.rpm = next.rpm;
            }
        }

        /**
         * Both fields can be 0 only when there is no previous atom to carry from, because every
         * atom in tempPoint already passed this check.
         */
        @Override
        protected boolean isValid(WheelSensorAtom atom) {
            return atom.counter != 0 || atom.rpm != 0;
        }

        /**
         * Example: counters 500 then 520 give the earlier atom counterDelta 20.
         */
        @Override
        protected void computeDeltas(WheelSensorAtom last, WheelSensorAtom point) {
            last.counterDelta = point.counter - last.counter;
            last.rpmDelta = point.rpm - last.rpm;
        }

        @Override
        void saveBatch() {
            getSensor().getWheelSensorDataDb().insertAtoms(getSensor(), atoms);
        }

    }

    /**
     * Same carry-forward and validity rules as the wheel channel, for CADENC_RPM and
     * CADENC_COUNTER columns under sensor type "cadenc".
     */
    static final class CadenceChannel extends AtomChannel<CadencSensor, CadencSensorAtom> {
        CadenceChannel(TelemigerSource source, String channelName) {
            super(source, "cadenc", channelName);
        }

        @Override
        final CadencSensorAtom newAtom() {
            return new CadencSensorAtom();
        }

        @Override
        final CadencSensorAtom[] newAtomArray() {
            return new CadencSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new CadenceSourceModel();
        }

        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            switch (column.getType()) {
                case CADENC_RPM -> getOrCreateAtom().rpm = ((Number) value).doubleValue();
                case CADENC_COUNTER -> getOrCreateAtom().counter = ((Number) value).longValue();
                default -> {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void mergeAtom(CadencSensorAtom target, CadencSensorAtom next) {
            if (next == null) {
                return;
            }
            if (target.counter == 0L) {
                target.counter = next.counter;
            }
            if (target.rpm == 0D) {
                target.rpm = next.rpm;
            }
        }

        @Override
        protected boolean isValid(CadencSensorAtom atom) {
            return atom.counter != 0 || atom.rpm != 0;
        }

        @Override
        protected void computeDeltas(CadencSensorAtom last, CadencSensorAtom point) {
            last.counterDelta = point.counter - last.counter;
            last.rpmDelta = point.rpm - last.rpm;
        }

        @Override
        void saveBatch() {
            getSensor().getCadencSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    static final class DistanceChannel extends AtomChannel<DistanceSensor, DistanceSensorAtom> {
        /**
         * Largest distance reading seen, in the thousandths stored on the atoms; the maximum is
         * kept, not a sum.
         */
        private long distanceTotal;
        private int speedMax;

        DistanceChannel(TelemigerSource source, String channelName) {
            super(source, "distance", channelName);
        }

        @Override
        final DistanceSensorAtom newAtom() {
            return new DistanceSensorAtom();
        }

        @Override
        final DistanceSensorAtom[] newAtomArray() {
            return new DistanceSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new com.dradara.desktop.model.DistanceSensor();
        }

        /**
         * Stores the reading scaled by 1000: 12.5 becomes 12500.
         */
        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            if (column.getType() != CsvTrackReader.ColumnType.WHEEL_DISTANCE) {
                return false;
            }
            getOrCreateAtom().distance = toMilliLong((Number) value);
            return true;
        }

        /**
         * Rows whose scaled distance is 0 or below are dropped; with no mergeAtom override nothing
         * is carried from the previous atom.
         */
        @Override
        protected boolean isValid(DistanceSensorAtom atom) {
            return atom.distance > 0;
        }

        /**
         * Example: distances 12500 then 13000 give distanceDelta 500; the new atom's speed comes
         * from last.calcNextSpeed() and speedMax covers both atoms.
         */
        @Override
        protected void computeDeltas(DistanceSensorAtom last, DistanceSensorAtom point) {
            last.distanceDelta = point.distance - last.distance;
            point.speed = last.calcNextSpeed();
            last.speedDelta = point.speed - last.speed;

            distanceTotal = Math.max(distanceTotal, point.distance);
            speedMax = Math.max(speedMax, Math.max(last.speed, point.speed));
        }

        /**
         * Stores the totals on the sensor; finish then updates it in the store.
         */
        @Override
        protected void onFinish() {
            getSensor().getDistance().set(distanceTotal);
            getSensor().getSpeedMax().set(speedMax);
        }

        @Override
        void saveBatch() {
            getSensor().getDistanceSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    static final class SpeedChannel extends AtomChannel<SpeedSensor, SpeedSensorAtom> {
        private int speedMax;

        SpeedChannel(TelemigerSource source, String channelName) {
            super(source, "speed", channelName);
        }

        @Override
        final SpeedSensorAtom newAtom() {
            return new SpeedSensorAtom();
        }

        @Override
        final SpeedSensorAtom[] newAtomArray() {
            return new SpeedSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new SpeedMaxSourceModel();
        }

        /**
         * The value must be a Double; 5.25 is stored as 5250.
         */
        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            if (column.getType() != CsvTrackReader.ColumnType.WHEEL_SPEED) {
                return false;
            }
            getOrCreateAtom().speed = toMilliInt((Double) value);
            return true;
        }

        /**
         * Rows whose scaled speed is 0 or less are dropped.
         */
        @Override
        protected boolean isValid(SpeedSensorAtom atom) {
            return atom.speed > 0;
        }

        /**
         * speedMax takes both atoms, so the newest atom counts before it has a successor.
         */
        @Override
        protected void computeDeltas(SpeedSensorAtom last, SpeedSensorAtom point) {
            last.speedDelta = point.speed - last.speed;
            speedMax = Math.max(speedMax, Math.max(last.speed, point.speed));
        }

        @Override
        protected void onFinish() {
            getSensor().getSpeedMax().set(speedMax);
        }

        @Override
        void saveBatch() {
            getSensor().getSpeedSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    static final class PressureChannel extends AtomChannel<PressureSensor, PressureSensorAtom> {
        PressureChannel(TelemigerSource source, String channelName) {
            super(source, "pressure", channelName);
        }

        @Override
        final PressureSensorAtom newAtom() {
            return new PressureSensorAtom();
        }

        @Override
        final PressureSensorAtom[] newAtomArray() {
            return new PressureSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new com.dradara.desktop.model.PressureSensor();
        }

        /**
         * PRESSURE_PA values must be Integer and are kept as they are; HPA and MBAR are multiplied
         * by 100 and MMHG by the given factor, all rounded: 1013.25 hPa gives 101325, and 760.0
         * mmHg gives 101325.
         */
        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            switch (column.getType()) {
                case PRESSURE_PA -> getOrCreateAtom().pressure = (Integer) value;
                case PRESSURE_HPA, PRESSURE_MBAR ->
                        getOrCreateAtom().pressure = (int) Math.round(((Double) value) * 100);
                case PRESSURE_MMHG ->
                        getOrCreateAtom().pressure = (int) Math.round(((Double) value) * 133.322387415);
                default -> {
                    return false;
                }
            }
            return true;
        }

        /**
         * A pressure of 0 is handled as missing and replaced by the previous atom's.
         */
        @Override
        protected void mergeAtom(PressureSensorAtom target, PressureSensorAtom next) {
            if (target.pressure == 0 && next != null) {
                target.pressure = next.pressure;
            }
        }

        /**
         * Rejects atoms whose pressure is 0 or below.
         */
        @Override
        protected boolean isValid(PressureSensorAtom atom) {
            return atom.pressure > 0;
        }

        @Override
        protected void computeDeltas(PressureSensorAtom last, PressureSensorAtom point) {
            last.pressureDelta = point.pressure - last.pressure;
        }

        @Override
        void saveBatch() {
            getSensor().getPressureSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    static final class TemperatureChannel extends AtomChannel<TemperatureSensor, TemperatureSensorAtom> {
        TemperatureChannel(TelemigerSource source, String channelName) {
            super(source, "temperature", channelName);
        }

        @Override
        final TemperatureSensorAtom newAtom() {
            return new TemperatureSensorAtom();
        }

        @Override
        final TemperatureSensorAtom[] newAtomArray() {
            return new TemperatureSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new TemperatureSourceModel();
        }

        /**
         * Both column types fill the same field; values must be Double.
         */
        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            if (column.getType() != CsvTrackReader.ColumnType.METEO_TEMPERATURE
                    && column.getType() != CsvTrackReader.ColumnType.TEMPERATURE) {
                return false;
            }
            getOrCreateAtom().temperature = (Double) value;
            return true;
        }

        /**
         * A temperature of exactly 0.0 is handled as missing and replaced by the previous atom's;
         * with no isValid override, no value is rejected for its size.
         */
        @Override
        protected void mergeAtom(TemperatureSensorAtom target, TemperatureSensorAtom next) {
            if (target.temperature == 0D && next != null) {
                target.temperature = next.temperature;
            }
        }

        @Override
        protected void computeDeltas(TemperatureSensorAtom last, TemperatureSensorAtom point) {
            last.temperatureDelta = point.temperature - last.temperature;
        }

        @Override
        void saveBatch() {
            getSensor().getTemperatureSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    static final class TiltChannel extends AtomChannel<TiltSensor, TiltSensorAtom> {
        TiltChannel(TelemigerSource source, String channelName) {
            super(source, "tilt", channelName);
        }

        @Override
        final TiltSensorAtom newAtom() {
            return new TiltSensorAtom();
        }

        @Override
        final TiltSensorAtom[] newAtomArray() {
            return new TiltSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new TiltSourceModel();
        }

        /**
         * TILT and GA_ANGLE columns fill the same axes; when a row has both for one axis, the
         * later column wins.
         */
        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            switch (column.getType()) {
                case TILT_X, GA_ANGLE_X -> getOrCreateAtom().tiltX = (Double) value;
                case TILT_Y, GA_ANGLE_Y -> getOrCreateAtom().tiltY = (Double) value;
                default -> {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each axis left at 0.0 takes the previous atom's value independently of the other.
         */
        @Override
        protected void mergeAtom(TiltSensorAtom target, TiltSensorAtom next) {
            if (next == null) {
                return;
            }
            if (target.tiltX == 0D) {
                target.tiltX = next.tiltX;
            }
            if (target.tiltY == 0D) {
                target.tiltY = next.tiltY;
            }
        }

        @Override
        protected void computeDeltas(TiltSensorAtom last, TiltSensorAtom point) {
            last.tiltXDelta = point.tiltX - last.tiltX;
            last.tiltYDelta = point.tiltY - last.tiltY;
        }

        @Override
        void saveBatch() {
            getSensor().getTiltSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    static final class ElectricChannel extends AtomChannel<ElectricSensor, ElectricSensorAtom> {
        /**
         * Flags marking which fields this row supplied, so merging goes by presence rather than by
         * a 0 value; mergeAtom resets them.
         */
        private boolean hasVoltage;
        private boolean hasCurrent;
        private boolean hasPower;

        ElectricChannel(TelemigerSource source, String channelName) {
            super(source, "electric", channelName);
        }

        @Override
        final ElectricSensorAtom newAtom() {
            return new ElectricSensorAtom();
        }

        @Override
        final ElectricSensorAtom[] newAtomArray() {
            return new ElectricSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new com.dradara.desktop.model.ElectricSensor();
        }

        @Override
        protected boolean readValue(CsvTrackReader.Column column, Object value) {
            switch (column.getType()) {
                case WATT_VOLTAGE, ELECTRIC_VOLTAGE -> {
                    getOrCreateAtom().voltage = (Double) value;
                    hasVoltage = true;
                }
                case WATT_AMPERAGE, ELECTRIC_CURRENT -> {
                    getOrCreateAtom().current = (Double) value;
                    hasCurrent = true;
                }
                case ELECTRIC_POWER -> {
                    getOrCreateAtom().power = (Double) value;
                    hasPower = true;
                }
                default -> {
                    return false;
                }
            }
            return true;
        }

        /**
         * Copies from the previous atom only the fields this row did not supply, then recomputes
         * power from voltage and current whenever the row gave no power column. Example: a row
         * with only voltage 12.0 after an atom with current 2.0 keeps 12.0, takes current 2.0 and
         * gets power from calcPowerByVoltageCurrent. The flags are reset here because emitAtom
         * calls this once per emitted row.
         */
        @Override
        protected void mergeAtom(ElectricSensorAtom target, ElectricSensorAtom next) {
            if (next != null) {
                if (!hasVoltage) {
                    target.voltage = next.voltage;
                }
                if (!hasCurrent) {
                    target.current = next.current;
                }
                if (!hasPower) {
                    target.power = next.power;
                }
            }
            if (!hasPower && (hasVoltage || hasCurrent || next != null)) {
                target.power = target.calcPowerByVoltageCurrent();
            }
            hasVoltage = false;
            hasCurrent = false;
            hasPower = false;
        }

        /**
         * Power alone does not make an atom valid; voltage or current, possibly carried from the
         * previous atom, must be non-zero.
         */
        @Override
        protected boolean isValid(ElectricSensorAtom atom) {
            return atom.voltage != 0 || atom.current != 0;
        }

        @Override
        protected void computeDeltas(ElectricSensorAtom last, ElectricSensorAtom point) {
            last.voltageDelta = point.voltage - last.voltage;
            last.currentDelta = point.current - last.current;
            last.powerDelta = point.power - last.power;
        }

        @Override
        void saveBatch() {
            getSensor().getElectricSensorDataDb().saveAtoms(getSensor(), atoms);
        }
    }

    static final class GeoChannel extends SensorChannel<GeoSensor, GeoSensorAtom> {
        /**
         * Fed every coordinate accepted by acceptGeoRecord; onFinish stores it on the sensor.
         */
        private final LonLatBounds bounds = new LonLatBounds();

        /**
         * Last known coordinates, used to fill a row that has only one of the two.
         */
        private Double lastLat;
        private Double lastLon;

        GeoChannel(TelemigerSource source) {
            super(source, GEO_CHANNEL_NAME, null);
        }

        /**
         * Reads GEO_LAT and GEO_LON from the row, the later column winning if a type appears
         * twice. A row with neither is ignored; a row with one reuses the other from the last
         * accepted record and is ignored if there is none yet. Example: lat 55.1 alone after
         * (55.0, 37.0) yields (55.1, 37.0).
         */
        final boolean acceptGeoRecord(Object[] values, CsvTrackReader.Column[] columns, long time) {
            Double lat = null;
            Double lon = null;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    switch (columns[i].getType()) {
                        case GEO_LAT -> lat = (Double) values[i];
                        case GEO_LON -> lon = (Double) values[i];
                    }
                }
            }

            if (lat == null && lon == null) {
                return false;
            }

            if (lat == null) {
                lat = lastLat;
            }
            if (lon == null) {
                lon = lastLon;
            }

            if (lat == null || lon == null) {
                return false;
            }

            // Last coordinates and bounds change before pushAtom, so they are updated even when
            // the time is rejected as non-monotonic.
            lastLat = lat;
            lastLon = lon;
            bounds.setLat(lat);
            bounds.setLon(lon);

            var point = new GeoSensorAtom();
            point.lat = lat;
            point.lon = lon;
            return pushAtom(point, time);
        }

        @Override
        final GeoSensorAtom[] newAtomArray() {
            return new GeoSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new com.dradara.project.model.GeoSensor();
        }

        /**
         * The earlier atom gets the coordinate offset to its successor.
         */
        @Override
        protected void computeDeltas(GeoSensorAtom last, GeoSensorAtom point) {
            last.latDelta = point.lat - last.lat;
            last.lonDelta = point.lon - last.lon;
        }

        /**
         * Marks zoom level 19, the same level saveBatch passes with each batch.
         */
        @Override
        protected void onFinish() {
            getSensor().getBounds().set(bounds);
            getSensor().getZooms().setBit(19);
        }

        @Override
        void saveBatch() {
            getSensor().getGeoSensorDataDb().saveAtoms(getSensor(), 19, atoms);
        }
    }

    static final class ElevationChannel extends SensorChannel<ElevationSensor, ElevationSensorAtom> {
        /**
         * First altitude seen, the base for elevationFull; lastElevation is the most recent one
         * read.
         */
        private Integer firstElevation;
        private Integer lastElevation;

        ElevationChannel(TelemigerSource source) {
            super(source, "elevation", null);
        }

        /**
         * Uses the first non-null GEO_ALT column, scaled by 1000. Example: 150.0 first and 152.5
         * later give elevations 150000 and 152500 with elevationFull 0 and 2500.
         */
        final boolean acceptElevationRecord(Object[] values, CsvTrackReader.Column[] columns, long time) {
            Integer elevation = null;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && columns[i].getType() == CsvTrackReader.ColumnType.GEO_ALT) {
                    elevation = toMilliInt((Number) values[i]);
                    break;
                }
            }

            if (elevation == null) {
                return false;
            }

            lastElevation = elevation;
            if (firstElevation == null) {
                firstElevation = elevation;
            }

            var point = new ElevationSensorAtom();
            point.elevation = elevation;
            point.elevationFull = elevation - firstElevation;
            return pushAtom(point, time);
        }

        private Integer getLastElevation() {
            return lastElevation;
        }

        @Override
        final ElevationSensorAtom[] newAtomArray() {
            return new ElevationSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new com.dradara.desktop.model.ElevationSensor();
        }

        @Override
        protected void computeDeltas(ElevationSensorAtom last, ElevationSensorAtom point) {
            last.elevationDelta = point.elevation - last.elevation;
        }

        @Override
        void saveBatch() {
            getSensor().getElevationSensorDataDb().saveAtoms(getSensor(), atoms);
        }
    }

    /**
     * Inner class so it can read the enclosing geo and elevation channels; it derives distance
     * from positions instead of a column and is stored as type "distance" under the geo channel
     * key.
     */
    final class DistanceTrackChannel extends SensorChannel<DistanceSensor, DistanceSensorAtom> {
        private long distanceTotal;
        private int speedMax;

        DistanceTrackChannel(TelemigerSource source) {
            super(source, "distance", GEO_CHANNEL_NAME);
        }

        /**
         * Pushes an empty atom whose fields computeDeltas fills when its successor arrives;
         * nothing happens before the geo channel has any point.
         */
        final boolean pushDistance(long time) {
            if (geoChannel.getTempPoint() == null) {
                return false;
            }
            return pushAtom(new DistanceSensorAtom(), time);
        }

        @Override
        final DistanceSensorAtom[] newAtomArray() {
            return new DistanceSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new com.dradara.desktop.model.DistanceSensor();
        }

        /**
         * Links the new sensor to the geo sensor, creating that one first if needed.
         */
        @Override
        protected void configureSensor(DistanceSensor sensor) {
            sensor.setParentSensors(geoChannel.getSensor());
        }

        /**
         * Measures the segment from geoChannel's completed point to its next position, with
         * heights from the elevation channel's completed and newest points (start 0 before any
         * elevation has completed), dividing the stored thousandths out and scaling the result
         * back by 1000. last.distance is the total before this segment; the delta is truncated to
         * a long and added. Example: a segment of 12.3456 gives delta 12345 and a total rising
         * from 0 to 12345.
         */
        @Override
        protected void computeDeltas(DistanceSensorAtom last, DistanceSensorAtom point) {
            var geoPoint = (GeoSensorAtom) geoChannel.getPoint();
            if (geoPoint == null) {
                return;
            }
            var startElevation = elevationChannel.getPoint() == null ? 0 : ((ElevationSensorAtom) elevationChannel.getPoint()).elevation;
            var endElevation = elevationChannel.getTempPoint() == null ? startElevation : ((ElevationSensorAtom) elevationChannel.getTempPoint()).elevation;
            Double distance = GeoUtils.distance(geoPoint.lat, geoPoint.getNextLat(), geoPoint.lon, geoPoint.getNextLon(), (double) startElevation / 1000, (double) endElevation / 1000) * 1000;

            last.distance = distanceTotal;
            last.distanceDelta = distance.longValue();
            distanceTotal += last.distanceDelta;
            point.speed = last.calcNextSpeed();
            last.speedDelta = point.speed - last.speed;
            speedMax = Math.max(speedMax, Math.max(last.speed, point.speed));
        }

        @Override
        protected void onFinish() {
            getSensor().getDistance().set(distanceTotal);
            getSensor().getSpeedMax().set(speedMax);
        }

        @Override
        void saveBatch() {
            getSensor().getDistanceSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    /**
     * Speed derived from the distance track: each atom copies the speed the distance track
     * computed for the same segment.
     */
    final class SpeedTrackChannel extends SensorChannel<SpeedSensor, SpeedSensorAtom> {
        private int speedMax;

        SpeedTrackChannel(TelemigerSource source) {
            super(source, "speed", GEO_CHANNEL_NAME);
        }

        /**
         * Needs a distance-track atom first; because pushSpeed runs after pushDistance in the same
         * row, the distance track's point is the segment just completed.
         */
        final boolean pushSpeed(long time) {
            if (distanceTrackChannel.getTempPoint() == null) {
                return false;
            }
            return pushAtom(new SpeedSensorAtom(), time);
        }

        @Override
        final SpeedSensorAtom[] newAtomArray() {
            return new SpeedSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new SpeedMaxSourceModel();
        }

        @Override
        protected void configureSensor(SpeedSensor sensor) {
            sensor.setParentSensors(distanceTrackChannel.getSensor());
        }

        /**
         * Copies speed and speedDelta from that completed distance atom and takes the new atom's
         * speed from its getNextSpeed; does nothing before the distance track has completed an
         * atom.
         */
        @Override
        protected void computeDeltas(SpeedSensorAtom last, SpeedSensorAtom point) {
            var trackPoint = (DistanceSensorAtom) distanceTrackChannel.getPoint();
            if (trackPoint == null) {
                return;
            }

            last.speed = trackPoint.speed;
            last.speedDelta = trackPoint.speedDelta;
            point.speed = trackPoint.getNextSpeed();
            speedMax = Math.max(speedMax, Math.max(last.speed, point.speed));
        }

        @Override
        protected void onFinish() {
            getSensor().getSpeedMax().set(speedMax);
        }

        @Override
        void saveBatch() {
            getSensor().getSpeedSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }

    final class SlopeChannel extends SensorChannel<SlopeSensor, SlopeSensorAtom> {
        /**
         * Factor turning getElevationPercent into slopePercent, and the threshold for slopeType.
         */
        private static final float SLOPE_SCALE = 100f;

        /**
         * Running sums of positive and negative elevation deltas in elevation thousandths;
         * eleDownTotal is 0 or negative.
         */
        private int eleUpTotal;
        private int eleDownTotal;

        SlopeChannel(TelemigerSource source) {
            super(source, "slope", GEO_CHANNEL_NAME);
        }

        /**
         * Needs both a distance-track atom and an elevation atom.
         */
        final boolean pushSlope(long time) {
            if (distanceTrackChannel.getTempPoint() == null || elevationChannel.getTempPoint() == null) {
                return false;
            }
            return pushAtom(new SlopeSensorAtom(), time);
        }

        @Override
        final SlopeSensorAtom[] newAtomArray() {
            return new SlopeSensorAtom[BATCH_SIZE];
        }

        @Override
        final com.dradara.project.model.Sensor createDb() {
            return new ElevationSlope();
        }

        /**
         * Links to the distance-track and elevation sensors, creating them first if needed.
         */
        @Override
        protected void configureSensor(SlopeSensor sensor) {
            sensor.setParentSensors(distanceTrackChannel.getSensor(), elevationChannel.getSensor());
        }

        /**
         * Copies the segment's distance and elevation data from the completed points of the
         * distance-track and elevation channels, then updates the climb totals and classifies the
         * slope.
         */
        @Override
        protected void computeDeltas(SlopeSensorAtom last, SlopeSensorAtom point) {
            var distancePoint = (DistanceSensorAtom) distanceTrackChannel.getPoint();
            var elevationPoint = (ElevationSensorAtom) elevationChannel.getPoint();
            if (distancePoint == null || elevationPoint == null) {
                return;
            }

            last.distance = distancePoint.distance;
            last.distanceDelta = distancePoint.distanceDelta;
            last.elevation = elevationPoint.elevationFull;
            last.elevationDelta = elevationPoint.elevationDelta;

            // Example: elevation deltas 2500, -1000 and 500 give eleUpTotal 3000 and eleDownTotal
            // -1000.
            if (last.elevationDelta > 0) {
                eleUpTotal += last.elevationDelta;
            } else if (last.elevationDelta < 0) {
                eleDownTotal += last.elevationDelta;
            }

            point.eleUp = eleUpTotal;
            point.eleDown = eleDownTotal;
            // intValue truncates toward zero: a getElevationPercent of 1.5 gives 150 and slopeType
            // 1, 0.999 gives 99 and slopeType 0, and -1.0 gives -100 and slopeType -1.
            point.slopePercent = Float.valueOf(SLOPE_SCALE * last.getElevationPercent()).intValue();
            if (point.slopePercent <= -SLOPE_SCALE) {
                point.slopeType = -1;
            } else if (point.slopePercent >= SLOPE_SCALE) {
                point.slopeType = 1;
            } else {
                point.slopeType = 0;
            }

            // Per-segment climb is the change between the running totals stored on the two atoms.
            last.eleUpDelta = point.eleUp - last.eleUp;
            last.eleDownDelta = point.eleDown - last.eleDown;

            // distanceSlope is the distance covered so far in a run of one slopeType: if both
            // atoms have type 1 and the earlier has distanceSlope 200 with distanceDelta 100, the
            // new atom gets 300, while a change of type restarts it at 0.
            if (last.slopeType == point.slopeType) {
                point.distanceSlope = last.distanceSlope + last.distanceDelta;
            } else {
                point.distanceSlope = 0;
            }
        }

        /**
         * Stores the climb totals on the sensor before finish updates it in the store.
         */
        @Override
        protected void onFinish() {
            getSensor().getEleUp().set(eleUpTotal);
            getSensor().getEleDown().set(eleDownTotal);
        }

        @Override
        void saveBatch() {
            getSensor().getSlopeSensorDataDb().insertAtoms(getSensor(), atoms);
        }
    }
}
