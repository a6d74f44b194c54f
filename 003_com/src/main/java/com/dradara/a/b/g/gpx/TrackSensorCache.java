/*
 * Turns the points of a GPX track, handed one at a time to the onPoint override, into six
 * per-sensor atom streams and writes them to the project's sensor database. The constructor clears
 * the source's sensor list and has the sensors database load it. It then builds the geo,
 * elevation, temperature, distance, speed and slope tracks, in that order. onPoint filters each
 * point, may insert synthetic points across a long time gap, and passes every point to the tracks
 * in array order, because distance reads geo and elevation atoms, and speed and slope read
 * distance atoms. Each track holds one atom pending until its successor arrives and stores
 * completed atoms in batches of 128; onFinish flushes every batch and then updates each sensor
 * record.
 */
package com.dradara.a.b.g.gpx;

import com.dradara.project.Project;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SensorList;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.TemperatureSensor;
import com.dradara.sensor.db.SensorDbProvider;
import com.dradara.desktop.model.ElevationSlope;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.desktop.model.TemperatureSourceModel;
import com.dradara.map.state.geo.LonLatBounds;
import com.dradara.sdk.data.DistanceSensorAtom;
import com.dradara.sdk.data.ElevationSensorAtom;
import com.dradara.sdk.data.GeoSensorAtom;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.SlopeSensorAtom;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sdk.data.TemperatureSensorAtom;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.cydebex.geo.GeoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackSensorCache extends GpxTrackParser {

    private static final Logger logger = LoggerFactory.getLogger(TrackSensorCache.class);

    /**
     * Number of completed atoms a track collects before addAtom writes them out; it is also the
     * length of every track's atom array.
     */
    private static final int BATCH_SIZE = 128;

    /**
     * All six tracks in the order onPoint feeds them. Distance, speed and slope read atoms that
     * geo, elevation and distance have already updated for the same point, so this order must
     * hold.
     */
    private final SensorTrack[] trackers;

    /**
     * The same objects held in trackers, kept as typed fields so tracks can reach each other
     * through owner.
     */
    private final GeoTrack geoTrack;
    private final ElevationTrack elevationTrack;
    private final TemperatureTrack temperatureTrack;
    private final DistanceTrack distanceTrack;
    private final SpeedTrack speedTrack;
    private final SlopeTrack slopeTrack;

    /**
     * Time of the first point at which any track completed an atom; null until then.
     */
    private Long startTime;
    /**
     * Difference between the latest point at which a track completed an atom and startTime.
     */
    private Long elapsedTime;

    /**
     * State of the last point that passed the filters in onPoint. It is used for the time-order
     * check and as the starting end of synthetic points.
     */
    private Long lastTime;
    private double lastLat;
    private double lastLon;
    private Double lastElevation;
    private Double lastTemperature;

    /**
     * The tracks are built after the sensor list is reloaded, so getSensorData in each track finds
     * a stored sensor of its type name before it would create one.
     */
    public TrackSensorCache(Project project, GpxSource src) {
        super(project, src);

        ((SensorList) src.getSensorList()).clear();

        // Refills the just-cleared list from the database for src.
        project.getSourceDb().getSensorsDb().loadSensors(src);

        trackers = new SensorTrack[] { //
                geoTrack = new GeoTrack(this, src), //
                elevationTrack = new ElevationTrack(this, src), //
                temperatureTrack = new TemperatureTrack(this, src), //
                distanceTrack = new DistanceTrack(this, src), //
                speedTrack = new SpeedTrack(this, src), //
                slopeTrack = new SlopeTrack(this, src) //
        };
    }

    /**
     * Returns startTime, which stays null until some track has completed an atom.
     */
    public final Long getFirstPoint() {
        return startTime;
    }

    /**
     * Returns elapsedTime, the span from startTime to the latest point at which an atom completed;
     * null in the same case.
     */
    public final Long getSecondPoint() {
        return elapsedTime;
    }

    /**
     * Writes each track's filled batch without setting totals, times or updating the sensor
     * records.
     */
    private void onCancel() {
        for (SensorTrack track : trackers) {
            track.flushBatch();
        }
    }

    /**
     * Call this after the last onPoint. Only atoms already moved into batches are written; the
     * atom each track still holds as pending is not among them.
     */
    public final void onFinish() {
        // Write the pending batches
        for (SensorTrack track : trackers) {
            track.flushBatch();
        }

        // Update track info
        for (SensorTrack track : trackers) {
            // persist skips any track that never created an atom; otherwise it fills totals, sets
            // time and duration, and updates the record.
            track.persist();
        }
    }

    /**
     * Elevation and temperature may be null. Tracks that need them reject the point, while geo,
     * distance and speed still take it.
     */
    @Override
    protected final void onPoint(double lat, double lon, long time, Double elevation, Double temperature) {
        // A point at exactly latitude 0 and longitude 0 is dropped before any state changes, so it
        // reaches no track and does not move lastTime.
        if (lat == 0 && lon == 0) {
            return;
        }
        // Time 0 is dropped the same way.
        if (time == 0) {
            return;
        }
        // Equal or earlier times are logged and dropped. The last-point state keeps the earlier
        // point, so each later point in an out-of-order run is checked against that same point.
        if (lastTime != null && lastTime >= time) {
            logger.error("Error in time (CurrentTime({}) >= LastTime({}) in {}",
                    time, lastTime, getSource().getPath());
            return;
        }

        // Becomes true when any track completes an atom, whether from a synthetic point or the
        // real one.
        boolean isOK = false;
        // Zero for the first point, which therefore never triggers the gap handling.
        long discrDelta = lastTime != null ? time - lastTime : 0;

        // If the time gap since the last point reaches the detection threshold,
        // add additional fake points
        if (getDetectRemovedPoint() > 0 && discrDelta >= getDetectRemovedPoint()) {
            // lastTime is non-null here: with a null lastTime discrDelta is 0 and cannot reach a
            // positive threshold. Example: lastTime 100000, time 200000 and a threshold of 60000
            // give a gap of 100000, so synthetic points go in at 105000, 106000 and 193000 before
            // the real point at 200000.
            long discrTrackTime = lastTime;

            // augment lat-lon calculate
            long timeStep = discrTrackTime + 5000;
            // These values are computed once, for lastTime plus 5000, and reused for all three
            // synthetic points, which therefore share one position.
            double newLat = SensorAtom.calcRelative(lastTime, lastLat, time, lat, timeStep);
            double newLon = SensorAtom.calcRelative(lastTime, lastLon, time, lon, timeStep);

            // augment elevation calculate
            Double newElevation = null;
            // Elevation is synthesized only when both ends have it. Otherwise null makes the
            // elevation and slope tracks reject the synthetic points.
            if (lastElevation != null && elevation != null) {
                newElevation = SensorAtom.calcRelative(lastTime, lastElevation, time, elevation, timeStep);
            }

            // augment temperature calculate
            Double newTemperature = null;
            // The same rule for temperature; a null value makes the temperature track reject the
            // synthetic points.
            if (lastTemperature != null && temperature != null) {
                newTemperature = SensorAtom.calcRelative(lastTime, lastTemperature, time, temperature, timeStep);
            }

            // First synthetic point, 5000 after lastTime.
            for (SensorTrack track : trackers) {
                if (track.addAtom(timeStep, newLat, newLon, newElevation, newTemperature)) {
                    isOK = true;
                }
            }

            // Second synthetic point, 1000 later, with the same values.
            timeStep = timeStep + 1000;
            for (SensorTrack track : trackers) {
                if (track.addAtom(timeStep, newLat, newLon, newElevation, newTemperature)) {
                    isOK = true;
                }
            }

            // Third synthetic point, 7000 before the real point, again with the values computed
            // for the first.
            timeStep = time - 7000;
            for (SensorTrack track : trackers) {
                if (track.addAtom(timeStep, newLat, newLon, newElevation, newTemperature)) {
                    isOK = true;
                }
            }
        }

        // The real point goes to every track in trackers order.
        for (SensorTrack track : trackers) {
            if (track.addAtom(time, lat, lon, elevation, temperature)) {
                isOK = true;
            }
        }

        // The last-point state always advances; the start and elapsed time only advance when at
        // least one track accepted a point. A point that only became pending does not count.
        lastTime = time;

        lastLat = lat;
        lastLon = lon;
        lastElevation = elevation;
        lastTemperature = temperature;

        if (!isOK) {
            return;
        }

        // Example: valid points at 1000 and 2000. At 1000 every track only makes an atom pending,
        // so startTime becomes 2000 and elapsedTime 0 at the second point.
        if (startTime == null) {
            startTime = time;
        }
        elapsedTime = time - startTime;
    }

    /**
     * Base for one sensor stream. addAtom builds an atom per point through createAtom and keeps
     * the newest as pending. When a successor arrives, addAtom fills the pending atom's duration
     * and deltas, moves it into the batch and makes it previous. Subclasses supply the atom type,
     * the batch write and the delta rules.
     */
    @SuppressWarnings("rawtypes")
    abstract static class SensorTrack<S extends Sensor, P extends SensorAtom> {

        /**
         * Used by subclasses to read sibling tracks' previous and pending atoms and their sensor
         * records.
         */
        protected final TrackSensorCache owner;

        /**
         * The GPX source, through which this track finds, creates and updates its sensor record.
         */
        protected final SourceNode session;
        /**
         * Type name used to find or create the sensor record.
         */
        private final String sensorName;

        /**
         * Sensor record cached by getSensorData on first use.
         */
        private S sensorData;

        /**
         * Batch buffer of BATCH_SIZE slots, created on the first completed atom; slots at
         * batchCount and beyond hold null.
         */
        protected P[] atoms;
        /**
         * Number of filled slots in atoms; flushBatch resets it to 0.
         */
        protected int batchCount = 0;
        /**
         * Running index given to every created atom, pending ones included; it is never reset.
         */
        protected int atomCount = 0;

        /**
         * Last atom moved into a batch, with its duration and deltas set. Later tracks in trackers
         * read it after this track has handled the same point.
         */
        private P previousAtom;

        /**
         * Newest atom, waiting for the next one before its duration and deltas can be set.
         */
        private P pendingAtom;

        /**
         * Time of this track's first created atom and the span to its latest one. Both are set
         * even by an atom that only becomes pending.
         */
        private Long firstTime;
        private Long elapsedTime;

        protected SensorTrack(TrackSensorCache owner, GpxSource src, String sensorName) {
            this.owner = owner;
            this.sensorName = sensorName;
            this.session = src;
        }

        private int getAtomCount() {
            return atomCount;
        }

        abstract P[] createArray();

        abstract org.cydebex.core.model.Model createStore();

        public final P getPrevious() {
            return previousAtom;
        }

        public final P getPending() {
            return pendingAtom;
        }

        /**
         * Returns the cached record if there is one. Otherwise it returns the record in the
         * source's sensor list with this type name, and failing that it creates a new record.
         */
        @SuppressWarnings({"unchecked"})
        protected final S getSensorData() {
            if (sensorData != null) {
                return sensorData;
            }

            Sensor model;
            if ((model = session.getSensorList().getByType(sensorName)) != null) {
                sensorData = ((S) model);
                return sensorData;
            }

            SensorDbProvider provider = session.getProject().getSourceDb().getSensorsDb();

            if (model == null) {
                model = provider.createSensor(session, sensorName);
            }
            // bindData may call getSensorData on other tracks, so their records are created and
            // inserted before this one. The new record is then added to the sensor list so later
            // lookups find it.
            bindData((S) model);
            provider.insertSensor(model);
            ((SensorList) session.getSensorList()).add(model);
            sensorData = (S) model;
            return sensorData;
        }

        /**
         * Hook run on a newly created record before it is inserted; the base does nothing.
         */
        protected void bindData(S data) {
        }

        /**
         * Writes the atoms array; flushBatch calls it only when at least one slot is filled.
         */
        protected abstract void writeBatch();

        /**
         * Returns null when the point lacks data this track needs, which makes addAtom ignore the
         * point completely.
         */
        protected abstract P createAtom(double lat, double lon, Double elevation, Double temperature, P previousAtom);

        /**
         * Sets fields on current, the atom leaving pending, from pending, its newly created
         * successor; it may also set fields on the successor.
         */
        protected abstract void computeDeltas(P current, P pending);

        /**
         * Returns true only when an atom completed and entered the batch. Example: for a track's
         * first usable points at times 10, 20 and 30 the calls return false, true, true. The batch
         * then holds the atoms for 10 and 20, each with duration 10, and the atom for 30 is
         * pending.
         */
        final boolean addAtom(long time, double lat, double lon, Double elevation, Double temperature) {
            SensorAtom newAtom;
            // A rejected point changes nothing in this track, not even firstTime.
            if ((newAtom = createAtom(lat, lon, elevation, temperature, previousAtom)) == null) {
                return false;
            }

            if (firstTime == null) {
                firstTime = time;
            }
            elapsedTime = time - firstTime;


            newAtom.timeRaw = time;
            // Pending atoms get an index too, so indexes follow creation order.
            newAtom.index = atomCount++;

            if (pendingAtom == null) {
                pendingAtom = (P) newAtom;
                return false;
            }

            // Duration and deltas go on the older atom now that its successor is known.
            pendingAtom.duration = newAtom.timeRaw - pendingAtom.timeRaw;

            // This runs before previous and pending shift, so here this track still shows its old
            // state, while tracks earlier in trackers have already shifted for this point.
            computeDeltas(pendingAtom, (P) newAtom);

            if (atoms == null) {
                atoms = createArray();
            }

            atoms[batchCount] = pendingAtom;

            batchCount += 1;

            // Flushing at 128 empties the array before the next completed atom needs a slot.
            if (batchCount >= BATCH_SIZE) {
                flushBatch();
            }

            // flushBatch cleared only the array slot, so this reference to the just-stored atom
            // stays valid.
            previousAtom = pendingAtom;
            pendingAtom = (P) newAtom;

            return true;
        }

        /**
         * Does nothing if no batch exists or none is filled; otherwise it writes and clears the
         * slots so the array can be reused. writeBatch receives the whole array, so slots past
         * batchCount are null when a partial batch is written.
         */
        public final void flushBatch() {
            if (atoms == null || batchCount == 0) {
                return;
            }

            writeBatch();

            for (int i = 0; i < batchCount; i++) {
                atoms[i] = null;
            }

            batchCount = 0;
        }

        protected abstract void fillStore();

        private static void noop() {
        }

        /**
         * A track that never received an atom writes nothing. Otherwise the record is obtained
         * through getSensorData, which creates it if no batch or fillStore has done so yet.
         */
        public final void persist() {
            if (firstTime == null) {
                return;
            }
            // fillStore runs first. Time and duration then come from this track's own firstTime
            // and elapsedTime, not from the owner's startTime.
            fillStore();
            getSensorData().getTimeState().set(firstTime);
            getSensorData().getDurationState().set(elapsedTime);
            session.getProject().getSourceDb().getSensorsDb().updateSensor(getSensorData());
        }
    }

    /**
     * Its createAtom never returns null, so every filtered or synthetic point makes a geo atom,
     * and geo has a pending atom from the first point on.
     */
    static final class GeoTrack extends SensorTrack<GeoSensor, GeoSensorAtom> {

        /**
         * Receives each atom's latitude and longitude, the still-pending atom's included;
         * fillStore copies it into the sensor's bounds.
         */
        private final LonLatBounds latLonBuffer = new LonLatBounds();

        public GeoTrack(TrackSensorCache owner, GpxSource src) {
            super(owner, src, "geo");
        }

        private static GeoSensorAtom[] newAtomArray() {
            return new GeoSensorAtom[BATCH_SIZE];
        }

        private GeoSensorAtom newAtom(double lat, double lon) {
            latLonBuffer.setLat(lat);
            latLonBuffer.setLon(lon);

            GeoSensorAtom p = new GeoSensorAtom();
            p.lat = lat;
            p.lon = lon;
            return p;
        }

        /**
         * Deltas are the step from current to its successor, e.g. lat 10.0 then 10.5 gives
         * latDelta 0.5 on the first atom.
         */
        @SuppressWarnings("squid:S1172")
        private static void calcDeltas(GeoSensorAtom current, GeoSensorAtom pending) {
            current.latDelta = pending.lat - current.lat;
            current.lonDelta = pending.lon - current.lon;
        }

        @Override
        final GeoSensorAtom[] createArray() {
            return newAtomArray();
        }

        @Override
        final com.dradara.desktop.model.Sensor createStore() {
            return new com.dradara.desktop.model.GeoSensor();
        }

        /**
         * Passes 19 with the batch; fillStore sets bit 19 in the zooms to match.
         */
        @Override
        protected final void writeBatch() {
            getSensorData().getGeoSensorDataDb()
                    .saveAtoms(getSensorData(), 19, atoms);
        }

        @Override
        protected final void fillStore() {
            getSensorData().getBounds().set(latLonBuffer);
            getSensorData().getZooms().setBit(19);
        }

        @Override
        protected final void computeDeltas(GeoSensorAtom current, GeoSensorAtom pending) {
            calcDeltas(current, pending);
        }

        @Override
        protected final GeoSensorAtom createAtom(double lat, double lon, Double elevation, Double temperature,
                GeoSensorAtom previousAtom) {
            return newAtom(lat, lon);
        }
    }

    /**
     * Stores elevation multiplied by 1000 as an int, plus each value relative to the first one.
     */
    static final class ElevationTrack extends SensorTrack<ElevationSensor, ElevationSensorAtom> {

        /**
         * Scaled elevation of the first atom; elevationFull is measured from it.
         */
        private Integer baseElevation;

        public ElevationTrack(TrackSensorCache owner, GpxSource src) {
            super(owner, src, "elevation");
        }

        private static ElevationSensorAtom[] newAtomArray() {
            return new ElevationSensorAtom[BATCH_SIZE];
        }

        private ElevationSensorAtom newAtom(Double dElevation) {
            if (dElevation == null) {
                return null;
            }

            // Example: 123.4567 becomes 123456. The cast truncates toward zero and saturates at
            // the int range.
            int elevation = (int) (dElevation * 1000);

            ElevationSensorAtom p = new ElevationSensorAtom();
            p.elevation = elevation;

            if (baseElevation == null) {
                baseElevation = p.elevation;
            }

            // Example: a first elevation of 100.0 sets the base to 100000, and a later 105.5 gives
            // elevationFull 5500.
            p.elevationFull = p.elevation - baseElevation;
            return p;
        }

        /**
         * In the same scaled units: 100000 followed by 100250 gives 250.
         */
        private static void calcDeltas(ElevationSensorAtom current, ElevationSensorAtom pending) {
            current.elevationDelta = pending.elevation - current.elevation;
        }

        @Override
        final ElevationSensorAtom[] createArray() {
            return newAtomArray();
        }

        @Override
        final com.dradara.project.model.Sensor createStore() {
            return new com.dradara.desktop.model.ElevationSensor();
        }

        @Override
        protected final void writeBatch() {
            getSensorData().getElevationSensorDataDb()
                    .saveAtoms(getSensorData(), atoms);
        }

        @Override
        protected final void fillStore() {
        }

        @Override
        protected final void computeDeltas(ElevationSensorAtom current, ElevationSensorAtom pending) {
            calcDeltas(current, pending);
        }

        @Override
        protected final ElevationSensorAtom createAtom(double lat, double lon, Double elevation, Double temperature,
                ElevationSensorAtom previousAtom) {
            return newAtom(elevation);
        }
    }

    /**
     * Keeps the raw temperature per atom with the step to the next; points without temperature are
     * skipped.
     */
    static final class TemperatureTrack extends SensorTrack<TemperatureSensor, TemperatureSensorAtom> {

        public TemperatureTrack(TrackSensorCache owner, GpxSource src) {
            super(owner, src, "temperature");
        }

        private static TemperatureSensorAtom[] newAtomArray() {
            return new TemperatureSensorAtom[BATCH_SIZE];
        }

        private static TemperatureSensorAtom newAtom(Double temperature) {
            if (temperature == null) {
                return null;
            }

            TemperatureSensorAtom p = new TemperatureSensorAtom();
            p.temperature = temperature;
            return p;
        }

        private static void calcDeltas(TemperatureSensorAtom current, TemperatureSensorAtom pending) {
            current.temperatureDelta = pending.temperature - current.temperature;
        }

        @Override
        final com.dradara.project.model.Sensor createStore() {
            return new TemperatureSourceModel();
        }

        @Override
        final TemperatureSensorAtom[] createArray() {
            return newAtomArray();
        }

        @Override
        protected final void fillStore() {
        }

        @Override
        protected final void writeBatch() {
            getSensorData().getTemperatureSensorDataDb().insertAtoms(getSensorData(), atoms);
        }

        @Override
        protected final void computeDeltas(TemperatureSensorAtom current, TemperatureSensorAtom pending) {
            calcDeltas(current, pending);
        }

        @Override
        protected final TemperatureSensorAtom createAtom(
                double lat,
                double lon,
                Double elevation,
                Double temperature,
                TemperatureSensorAtom previousAtom) {
            return newAtom(temperature);
        }
    }

    /**
     * Derives distance and speed steps from geo and elevation atoms. An atom is created whenever
     * geo has a pending atom, which holds from the first filtered point on because geo runs
     * earlier in trackers.
     */
    static final class DistanceTrack extends SensorTrack<DistanceSensor, DistanceSensorAtom> {

        /**
         * Sum of distanceDelta over all completed atoms.
         */
        private long totalDistance;
        /**
         * Largest speed among atoms that have left pending.
         */
        private int maxSpeed;

        public DistanceTrack(TrackSensorCache owner, GpxSource src) {
            super(owner, src, "distance");
        }

        private static DistanceSensorAtom[] newAtomArray() {
            return new DistanceSensorAtom[BATCH_SIZE];
        }

        private DistanceSensorAtom newAtom() {
            GeoSensorAtom previous = owner.geoTrack.getPending();
            if (previous == null) {
                return null;
            }

            return new DistanceSensorAtom();
        }

        /**
         * geo and elevation have already handled this point, so geo's previous atom is this step's
         * start. Elevation's previous matches it only when this point and the one before both
         * carried elevation. With no elevation atom yet, both heights are 0.
         */
        private void computeDistance(DistanceSensorAtom current, DistanceSensorAtom pending) {
            GeoSensorAtom latPrevious = owner.geoTrack.getPrevious();
            ElevationSensorAtom elePrevious = owner.elevationTrack.getPrevious();

            double previousElevation = 0;
            double pendingElevation = 0;
            if (elePrevious != null) {
                // Dividing by 1000 undoes the scaling in ElevationTrack, e.g. 100250 becomes
                // 100.25.
                previousElevation = (double) elePrevious.elevation / (double) 1000;
                pendingElevation = (double) elePrevious.getNextElevation() / (double) 1000;
            }

            double result = GeoUtils.distance(
                    latPrevious.lat,
                    latPrevious.getNextLat(),
                    latPrevious.lon,
                    latPrevious.getNextLon(),
                    previousElevation,
                    pendingElevation
            );

            // The result is scaled by 1000 and truncated by longValue, e.g. 0.0123456 becomes 12.
            result = result * 1000;

            current.distanceDelta = Double.valueOf(result).longValue();
            // An atom's distance is the total before its own step: steps of 12 and 30 give
            // distances 0 and 12 and a total of 42.
            current.distance = totalDistance;
            totalDistance = totalDistance + current.distanceDelta;

            // The successor's speed comes from current through calcNextSpeed, and speedDelta on
            // current is the change to it. maxSpeed uses only current, so the speed of the atom
            // left pending is not counted.
            pending.speed = current.calcNextSpeed();
            current.speedDelta = pending.speed - current.speed;
            maxSpeed = Math.max(maxSpeed, current.speed);
        }

        @Override
        final DistanceSensorAtom[] createArray() {
            return newAtomArray();
        }

        @Override
        final com.dradara.project.model.Sensor createStore() {
            return new com.dradara.desktop.model.DistanceSensor();
        }

        @Override
        protected final void writeBatch() {
            getSensorData().getDistanceSensorDataDb().insertAtoms(getSensorData(), atoms);
        }

        @Override
        protected final void fillStore() {
            getSensorData().getDistance().set(totalDistance);
            getSensorData().getSpeedMax().set(maxSpeed);
        }

        /**
         * Links the distance record to the geo record, creating the geo record first if it does
         * not exist.
         */
        @Override
        protected final void bindData(DistanceSensor sensor) {
            sensor.setParentSensors(owner.geoTrack.getSensorData());
        }

        @Override
        protected final void computeDeltas(DistanceSensorAtom current, DistanceSensorAtom pending) {
            computeDistance(current, pending);
        }

        @Override
        protected final DistanceSensorAtom createAtom(double lat, double lon, Double elevation, Double temperature,
                DistanceSensorAtom previousAtom) {
            return newAtom();
        }
    }

    /**
     * Derives climb totals, slope percent and same-slope distance from distance and elevation
     * atoms, only for points that carry elevation.
     */
    static final class SlopeTrack extends SensorTrack<SlopeSensor, SlopeSensorAtom> {

        /**
         * Scale applied to the value from getElevationPercent and the bound for the slope
         * classification.
         */
        private static final float PERCENT_LIMIT = 100F;

        /**
         * Sums of positive and of negative elevation steps, in elevation's scaled units; downTotal
         * is zero or negative.
         */
        private int upTotal;
        private int downTotal;

        public SlopeTrack(TrackSensorCache owner, GpxSource src) {
            super(owner, src, "slope");
        }

        private static SlopeSensorAtom[] newAtomArray() {
            return new SlopeSensorAtom[BATCH_SIZE];
        }

        /**
         * Needs elevation on this point and pending atoms in both distance and elevation, which
         * trackers order has already updated for this point.
         */
        private SlopeSensorAtom newAtom(Double elevation) {
            if (elevation == null) {
                return null;
            }

            DistanceSensorAtom distance = owner.distanceTrack.getPending();
            ElevationSensorAtom elev = owner.elevationTrack.getPending();

            if (distance == null || elev == null) {
                return null;
            }
            return new SlopeSensorAtom();
        }

        /**
         * Copies the step just completed by distance and elevation onto current.
         */
        private void computeSlope(SlopeSensorAtom current, SlopeSensorAtom pending) {
            DistanceSensorAtom distPrevious = owner.distanceTrack.getPrevious();
            ElevationSensorAtom elePrevious = owner.elevationTrack.getPrevious();

            current.distance = distPrevious.distance;
            current.distanceDelta = distPrevious.distanceDelta;
            current.elevation = elePrevious.elevationFull;
            current.elevationDelta = elePrevious.elevationDelta;

            // Example: steps of +300, -100 and +50 leave upTotal 350 and downTotal -100.
            if (current.elevationDelta > 0) {
                upTotal += current.elevationDelta;
            } else if (current.elevationDelta < 0) {
                downTotal += current.elevationDelta;
            }

            pending.eleUp = upTotal;
            pending.eleDown = downTotal;
            // Example: 0.05 from getElevationPercent gives 5 and slopeType 0, 1.2 gives 120 and
            // type 1, and -1.5 gives -150 and type -1.
            pending.slopePercent = (int) (current.getElevationPercent() * PERCENT_LIMIT);

            if (pending.slopePercent <= -PERCENT_LIMIT) {
                pending.slopeType = -1;
            } else if (pending.slopePercent >= PERCENT_LIMIT) {
                pending.slopeType = 1;
            } else {
                pending.slopeType = 0;
            }

            // Climb deltas are the change in the running totals from current to its successor.
            current.eleUpDelta = pending.eleUp - current.eleUp;
            current.eleDownDelta = pending.eleDown - current.eleDown;

            // current's slopeType was set while it was pending. If an atom has distanceSlope 10
            // and distanceDelta 20 and its successor keeps the same type, the successor gets 30; a
            // change of type gives 0.
            if (current.slopeType == pending.slopeType) {
                pending.distanceSlope = current.distanceSlope + current.distanceDelta;
            } else {
                pending.distanceSlope = 0;
            }
        }

        @Override
        final SlopeSensorAtom[] createArray() {
            return newAtomArray();
        }

        @Override
        final com.dradara.project.model.Sensor createStore() {
            return new ElevationSlope();
        }

        @Override
        protected final void writeBatch() {
            getSensorData().getSlopeSensorDataDb().insertAtoms(getSensorData(), atoms);
        }

        @Override
        protected final void fillStore() {
            getSensorData().getEleUp().set(upTotal);
            getSensorData().getEleDown().set(downTotal);
        }

        @Override
        protected final void bindData(SlopeSensor sensor) {
            // Links slope to the distance and elevation records, creating those first if they do
            // not exist.
            sensor.setParentSensors(owner.distanceTrack.getSensorData(), owner.elevationTrack.getSensorData());
        }

        @Override
        protected final void computeDeltas(SlopeSensorAtom current, SlopeSensorAtom pending) {
            computeSlope(current, pending);
        }

        @Override
        protected final SlopeSensorAtom createAtom(double lat, double lon, Double elevation, Double temperature,
                SlopeSensorAtom previousAtom) {
            return newAtom(elevation);
        }
    }

    /**
     * Copies speed values from the distance track and keeps their maximum.
     */
    static final class SpeedTrack extends SensorTrack<SpeedSensor, SpeedSensorAtom> {

        private int maxSpeed;

        public SpeedTrack(TrackSensorCache owner, GpxSource src) {
            super(owner, src, "speed");
        }

        private static SpeedSensorAtom[] newAtomArray() {
            return new SpeedSensorAtom[BATCH_SIZE];
        }

        /**
         * Because distance has a pending atom from the first filtered point on, this creates an
         * atom for every filtered point.
         */
        private SpeedSensorAtom newAtom() {
            DistanceSensorAtom distance = owner.distanceTrack.getPending();
            if (distance == null) {
                return null;
            }
            return new SpeedSensorAtom();
        }

        /**
         * distance has already completed this step, so its previous atom carries this step's speed
         * and speedDelta.
         */
        private void computeSpeed(SpeedSensorAtom current, SpeedSensorAtom pending) {
            DistanceSensorAtom distPrevious = owner.distanceTrack.getPrevious();

            current.speed = distPrevious.speed;
            current.speedDelta = distPrevious.speedDelta;

            pending.speed = distPrevious.getNextSpeed();

            // Unlike DistanceTrack, this also counts the successor's speed.
            maxSpeed = Math.max(maxSpeed, Math.max(current.speed, pending.speed));
        }

        @Override
        final SpeedSensorAtom[] createArray() {
            return newAtomArray();
        }

        @Override
        final com.dradara.project.model.Sensor createStore() {
            return new SpeedMaxSourceModel();
        }

        @Override
        protected final void writeBatch() {
            getSensorData().getSpeedSensorDataDb().insertAtoms(getSensorData(), atoms);
        }

        @Override
        protected final void fillStore() {
            getSensorData().getSpeedMax().set(maxSpeed);
        }

        @Override
        protected final void bindData(SpeedSensor speedSensor) {
            speedSensor.setParentSensors(owner.distanceTrack.getSensorData());
        }

        @Override
        protected final void computeDeltas(SpeedSensorAtom current, SpeedSensorAtom pending) {
            computeSpeed(current, pending);
        }

        @Override
        protected final SpeedSensorAtom createAtom(double lat, double lon, Double elevation, Double temperature,
                SpeedSensorAtom previousAtom) {
            return newAtom();
        }
    }

    /**
     * Goes through Double.toString so rounding works on the shortest decimal text: round(2.675, 2)
     * gives 2.68, though the binary value of 2.675 lies just below it.
     */
    private static double round(double value, int decimals) {
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
