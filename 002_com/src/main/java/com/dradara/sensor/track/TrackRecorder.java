/*
 * Turns timed track points into six derived sensor series: position, elevation, temperature,
 * distance, speed and slope. The series are stored in batches. onPoint passes each accepted point
 * to every channel in a fixed order, and later channels read atoms that earlier channels produced
 * in the same round through getPoint and getTempPoint. So distance depends on geo, speed on
 * distance, and slope on distance and elevation. Each channel holds one pending atom until the
 * next one arrives, fills in its deltas, buffers it and writes full buffers through its sensor's
 * data store. finish must follow the last point to write the remaining buffers and save each
 * sensor's statistics, start time and duration.
 */
package com.dradara.sensor.track;

import com.dradara.a.b.g.gpx.GpxTrackParser;
import com.dradara.project.Project;
import com.dradara.map.state.geo.LonLatBounds;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.TemperatureSensor;
import com.dradara.sensor.db.SensorDbProvider;
import com.dradara.desktop.model.ElevationSlope;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.desktop.model.TemperatureSourceModel;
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

/**
 * Receives points through the onPoint override and keeps the previous point's values so that
 * timestamps can be checked and gaps filled.
 */
public class TrackRecorder extends GpxTrackParser {

    private static final Logger LOG = LoggerFactory.getLogger(TrackRecorder.class);
    /**
     * Size of each channel's buffer; reaching it makes addAtom flush, so a channel holds at most
     * 128 completed atoms between writes.
     */
    private static final int MAX_BATCH = 128; // максимальное количество рассчитываемых значений

    // контейнеров для датчиков
    private final SensorChannel[] channels;

    // все контейнеры для датчиков

    private final GeoChannel geoChannel;
    /**
     * Direct references let channels read one another's atoms; each of these is also an element of
     * channels.
     */
    private final DistanceChannel distanceChannel;
    private final ElevationChannel elevationChannel;
    private final TemperatureChannel temperatureChannel;
    private final SpeedChannel speedChannel;
    private final SlopeChannel slopeChannel;

    /**
     * Time of the first point at which some channel emitted an atom; duration is measured from it.
     */
    private Long startTime;
    private Long duration;
    /**
     * Values of the last accepted point, used for the ordering check and for filler points;
     * lastElevation and lastTemperature are null when that point had none.
     */
    private Long lastTime;
    private double lastLat;
    private double lastLon;
    private Double lastElevation;
    private Double lastTemperature;

    public TrackRecorder(Project project, GpxSource source) {
        super(project, source);

        ((ItemContainer) ((SourceNode) source).getSensorList()).clear();

        // loadSensors runs after the sensor list is emptied, and getSensor later looks a sensor up
        // in that list by type name before creating a new one.
        project.getSourceDb().getSensorsDb().loadSensors(source);

        // The array order is a dependency order. onPoint calls addAtom in this order; distance
        // reads geo's pending atom, speed reads distance's, and slope reads both distance's and
        // elevation's. Moving a channel ahead of one it reads would make its createAtom see no
        // atom, or the previous round's atom.
        channels = new SensorChannel[]{
                geoChannel = new GeoChannel(this, source),
                elevationChannel = new ElevationChannel(this, source),
                temperatureChannel = new TemperatureChannel(this, source),

                distanceChannel = new DistanceChannel(this, source),
                speedChannel = new SpeedChannel(this, source),
                slopeChannel = new SlopeChannel(this, source),
        };
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * Writes each channel's buffered atoms; the atom a channel still holds in tempPoint is not in
     * the buffer and is not written here.
     */
    private void flushChannels() {
        for (SensorChannel channel : channels) {
            channel.flush();
        }
    }

    /**
     * Flushing comes first so every buffered atom is written before stats and times are saved;
     * saveState then does nothing for a channel that never produced an atom.
     */
    public final void finish() {
        flushChannels();

        for (SensorChannel channel : channels) {
            channel.saveState();
        }
    }

    /**
     * Accepts one point: drops it if it lies at 0,0 or has time 0, rejects a time not later than
     * the previous one, may insert filler points into a large gap, then feeds the point to every
     * channel.
     */
    @Override
    protected final void onPoint(
            double lat, double lon, long time,
            Double elevation, Double temperature
    ) {
        // Skipped points leave the last-point state untouched, so the next point is compared with
        // the last accepted one.
        if (lat == 0 && lon == 0) return;
        if (time == 0) return;

        if (lastTime != null) {
            // Equal times are rejected as well, since durations and deltas downstream need
            // strictly increasing times; a point at 1000 after one at 1000 is logged and dropped.
            if (lastTime >= time) {

                // Текущая точка должа быть больше предыдущей
                // иначе точки пойдут задом наперед
                LOG.error("Error in time (CurrentTime({}) >= LastTime({}) in {}", time, lastTime, ((SourceNode) getSource()).getPath());
                return;
            }
        }
        // Gap since the previous accepted point. It is 0 for the first point, so the filling
        // branch cannot run then and never unboxes a null lastTime.
        long skipDistance = lastTime != null ? time - lastTime : 0;
        // Ends up true when at least one channel moved an atom into its buffer for this point or
        // its fillers.
        boolean result = false;

        // Filling runs only when getDetectRemovedPoint is positive and the gap reaches it.
        // Example: lastTime 100000, time 160000, threshold 30000. The gap of 60000 qualifies, so
        // filler atoms get times 105000, 106000 and 153000 before the real point at 160000.
        if (getDetectRemovedPoint() > 0 && skipDistance >= getDetectRemovedPoint()) {

            // добавляем промежуточные точки в пропущенные в данных интервалы

            long skipLat = lastTime + 5000L;
            // lat2 and lon2 are computed once, for lastTime + 5000, by calcRelative from the two
            // neighbouring points; the same values are reused for all three filler times.
            double lat2 = SensorAtom.calcRelative(lastTime, lastLat, time, lat, skipLat);
            double lon2 = SensorAtom.calcRelative(lastTime, lastLon, time, lon, skipLat);

            Double elevation2 = null;
            // Filler elevation and temperature exist only when both neighbours have them;
            // otherwise the null makes the elevation, temperature and slope channels skip the
            // fillers.
            if (lastElevation != null && elevation != null) {
                elevation2 = SensorAtom.calcRelative(lastTime, lastElevation, time, elevation, skipLat);
            }

            Double temperature2 = null;
            if (lastTemperature != null && temperature != null) {
                temperature2 = SensorAtom.calcRelative(lastTime, lastTemperature, time, temperature, skipLat);
            }

            for (SensorChannel channel : channels) {
                // addAtom comes first in the OR so it runs for every channel; with result first, a
                // true value would short-circuit and the later channels would miss the atom.
                result = channel.addAtom(skipLat, lat2, lon2, elevation2, temperature2) || result;
            }

            // The second filler lies 1000 after the first.
            skipLat += 1000;
            for (SensorChannel channel : channels) {
                result = channel.addAtom(skipLat, lat2, lon2, elevation2, temperature2) || result;
            }

            // The third filler lies 7000 before the real point.
            skipLat = time - 7000L;
            for (SensorChannel channel : channels) {
                result = channel.addAtom(skipLat, lat2, lon2, elevation2, temperature2) || result;
            }
        }

        for (SensorChannel channel : channels) {
            result = channel.addAtom(time, lat, lon, elevation, temperature) || result;
        }

        // The last-point state always moves; the start time and duration move only when at least
        // one channel has emitted an atom. Each channel returns false for its very first atom, so
        // the first call to onPoint leaves startTime unset.
        lastTime = time;
        lastLat = lat;
        lastLon = lon;
        lastElevation = elevation;
        lastTemperature = temperature;
        if (!result) return;

        if (startTime == null) {
            startTime = time;
        }

        // Example: the first emitting point at 10000 and the current one at 70000 give a duration
        // of 60000.
        duration = time - startTime;
    }

    // ------------------------------ базовые эдементы ------------------------------------------------------------- //

    abstract static class SensorChannel<S extends Sensor, P extends SensorAtom> {
        /**
         * Base for one derived series. It turns each point into an atom of type P and holds it
         * until the next atom arrives so its deltas can be computed. Completed atoms are batched
         * and written through the sensor of type S that is found or created under sensorName.
         */
        protected final TrackRecorder owner;
        /**
         * Holds the source node passed in; its sensor list and its project are used for lookup and
         * storage.
         */
        protected final SourceNode project;
        private final String sensorName;
        /**
         * Set on the first getSensor call and returned on every later one.
         */
        private S cachedSensor;
        /**
         * timeRaw of this channel's first non-null atom; while it is null, saveState stores
         * nothing.
         */
        private Long firstTime;
        /**
         * Span from firstTime to the latest atom's timeRaw, saved as the sensor's duration.
         */
        private Long duration;

        protected SensorChannel(TrackRecorder owner, GpxSource source, String sensorName) {
            this.owner = owner;
            this.sensorName = sensorName;
            this.project = source;
        }

        /**
         * Created on first use; slots 0 to bufferCount - 1 hold completed atoms not yet written.
         */
        protected P[] buffer;
        protected int bufferCount = 0;
        /**
         * Counts only this channel's non-null atoms, so a channel that skips points numbers its
         * atoms independently of the others.
         */
        protected int measureIndex = 0;
        /**
         * Newest atom, still waiting for a successor before its deltas can be computed.
         */
        private P tempPoint;
        /**
         * Last completed atom, the one most recently buffered; channels later in the array read it
         * in their calcDelta during the same round.
         */
        private P point;

        public int getMeasureIndex() {
            return measureIndex;
        }

        abstract P[] createBuffer();

        abstract com.dradara.project.model.Sensor createStorage();

        public P getPoint() {
            return point;
        }

        public P getTempPoint() {
            return tempPoint;
        }

        /**
         * Finds the sensor in the source's sensor list by sensorName. If it is absent, the method
         * creates it through the sensor database, runs onSensorLoaded, inserts it and adds it to
         * the list. Calls come from writeBuffer, saveState or another channel's onSensorLoaded, so
         * a channel that never writes creates no sensor itself.
         */
        protected final S getSensor() {
            if (cachedSensor != null) {
                return cachedSensor;
            }

            Sensor sensor = project.getSensorList().getByType(sensorName);

            if (sensor != null) {
                cachedSensor = (S) sensor;
                return cachedSensor;
            }

            final SensorDbProvider sensorsDb = ((ProjectItem) project).getProject().getSourceDb().getSensorsDb();

            if (sensor == null) {
                sensor = sensorsDb.createSensor(project, sensorName);
            }

            // The hook runs before insertSensor, so parent links are set before the database
            // receives the sensor; a parent's getSensor call inside the hook can create and insert
            // the parent first.
            onSensorLoaded((S) sensor);

            sensorsDb.insertSensor(sensor);

            ((ItemContainer) project.getSensorList()).add(sensor);

            // Caching after adding means later calls skip both the lookup and the creation.
            cachedSensor = (S) sensor;

            return (S) sensor;
        }

        /**
         * Hook that runs only for a newly created sensor; a sensor found in the list does not pass
         * through it.
         */
        protected void onSensorLoaded(S sensor) {
        }

        protected abstract void writeBuffer();

        // --------------------- Рассчитываем показатели для этого атома ------------------------------------------ //

        protected abstract P createAtom(
                double point1Lat, double point1Lon,
                Double point1Elevation, Double point1Temperature,
                P prevAtom);

        /**
         * Fills deltas on prevAtom from its successor point; an implementation may also set fields
         * on point, which becomes the next prevAtom.
         */
        protected abstract void calcDelta(P prevAtom, P point);

        /**
         * Returns true only when an atom moved from pending into the buffer. Example with atoms at
         * 1000, 2000 and 3000: the first is held and false is returned. At 2000 the first atom
         * gets duration 1000 and its deltas, is buffered and becomes point. At 3000 the same
         * happens to the 2000 atom.
         */
        final boolean addAtom(
                long timeRaw,
                double lat,
                double lon,
                Double elevation,
                Double temperature
        ) {

            // createAtom receives the last completed atom. A null result means this channel has no
            // value for the point, and nothing changes, not even measureIndex or duration.
            P point = createAtom(lat, lon, elevation, temperature, this.point);
            if (point == null) return false;

            if (firstTime == null) {
                firstTime = timeRaw;
            }

            duration = timeRaw - firstTime;
            point.timeRaw = timeRaw;
            point.index = measureIndex++;

            if (tempPoint == null) {
                tempPoint = point;
                return false;
            }

            // The pending atom's duration is the time to its successor, for example 5000 for atoms
            // at 100000 and 105000.
            tempPoint.duration = point.timeRaw - tempPoint.timeRaw;
            calcDelta(tempPoint, point);

            if (buffer == null) {
                buffer = createBuffer();
            }

            buffer[bufferCount] = tempPoint;

            bufferCount++;
            // Flushing at MAX_BATCH keeps the next store within the array, since flush resets
            // bufferCount to 0.
            if (bufferCount >= MAX_BATCH) {
                flush();
            }

            // From here on getPoint returns the atom just buffered and getTempPoint the new one;
            // channels later in the array read these in the same round.
            this.point = tempPoint;
            tempPoint = point;

            return true;
        }

        /**
         * Writes the buffered atoms through writeBuffer, then clears them; does nothing before the
         * first buffer exists or when it is empty.
         */
        public final void flush() {
            if (buffer == null || bufferCount == 0) return;

            writeBuffer();

            // writeBuffer passes the whole array with no count, so clearing makes every slot past
            // bufferCount null on a later partial write instead of holding atoms already written.
            for (int i = 0; i < bufferCount; i++) {
                buffer[i] = null;
            }

            bufferCount = 0;
        }

        protected abstract void storeStats();

        private static void noop() {
        }

        /**
         * storeStats sets the subclass totals first, then start time and duration are set, and
         * updateSensor persists the sensor last.
         */
        public final void saveState() {
            // A channel that never produced an atom stores nothing, for example temperature on a
            // track without temperatures.
            if (firstTime == null) return;

            storeStats();
            getSensor().getTimeState().set(firstTime);
            getSensor().getDurationState().set(duration);

            ((ProjectItem) project).getProject().getSourceDb().getSensorsDb().updateSensor(getSensor());
        }
    }

    // ------------------------------ геоданные --------------------------------------------------------------------- //

    final static class GeoChannel extends SensorChannel<GeoSensor, GeoSensorAtom> {
        /**
         * Receives the coordinates of each new geo atom and is copied into the sensor's bounds in
         * storeStats; what it keeps from setLat and setLon is decided by LonLatBounds.
         */
        private final LonLatBounds geoPoint = new LonLatBounds();

        public GeoChannel(TrackRecorder owner, GpxSource source) {
            super(owner, source, "geo");
        }

        private static GeoSensorAtom[] newBuffer() {
            return new GeoSensorAtom[MAX_BATCH];
        }

        @Override
        GeoSensorAtom[] createBuffer() {
            return new GeoSensorAtom[MAX_BATCH];
        }

        /**
         * Создаем временную точку с geo-данными
         */
        private GeoSensorAtom createGeoPoint(double lat, double lon) {
            geoPoint.setLat(lat);
            geoPoint.setLon(lon);

            final GeoSensorAtom point = new GeoSensorAtom();

            point.lat = lat;
            point.lon = lon;

            return point;
        }

        /**
         * Same subtraction as calcDelta.
         */
        private static void computeGeoDeltas(GeoSensorAtom prevPoint, GeoSensorAtom point) {
            prevPoint.latDelta = point.lat - prevPoint.lat;
            prevPoint.lonDelta = point.lon - prevPoint.lon;
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.project.model.GeoSensor();
        }

        @Override
        protected final void writeBuffer() {
            // The level 19 passed here is the same bit set in storeStats, so the two must change
            // together.
            this.getSensor().getGeoSensorDataDb().saveAtoms(this.getSensor(), 19, buffer);
        }

        @Override
        protected final void storeStats() {
            this.getSensor().getBounds().set(geoPoint);
            this.getSensor().getZooms().setBit(19);
        }

        @Override
        protected final void calcDelta(GeoSensorAtom prevPoint, GeoSensorAtom point) {
            // Deltas go on the earlier atom: 55.750 followed by 55.760 gives a latDelta of about
            // 0.010.
            prevPoint.latDelta = point.lat - prevPoint.lat;
            prevPoint.lonDelta = point.lon - prevPoint.lon;
        }

        @Override
        protected final GeoSensorAtom createAtom(
                double lat, double lon,
                Double elevation, Double temperature,
                GeoSensorAtom point
        ) {
            // This channel never returns null, so it never skips a point; distance relies on that
            // for the pending atom it checks.
            geoPoint.setLat(lat);
            geoPoint.setLon(lon);

            final GeoSensorAtom result = new GeoSensorAtom();

            result.lat = lat;
            result.lon = lon;

            return result;
        }
    }

    /**
     * Stores elevation scaled by 1000 as an int, plus its offset from this channel's first
     * elevation.
     */
    final static class ElevationChannel extends SensorChannel<ElevationSensor, ElevationSensorAtom> {

        public ElevationChannel(TrackRecorder owner, GpxSource source) {
            super(owner, source, "elevation");
        }

        private static ElevationSensorAtom[] newBuffer() {
            return new ElevationSensorAtom[MAX_BATCH];
        }

        @Override
        ElevationSensorAtom[] createBuffer() {
            return new ElevationSensorAtom[MAX_BATCH];
        }

        /**
         * Scaled elevation of the first atom; every elevationFull is relative to it, so the first
         * atom has 0.
         */
        private Integer baseElevation;

        /**
         * Создаем временную точку с высотой
         */
        private ElevationSensorAtom createElevationAtom(Double elevation) {
            // Performs the same steps as createAtom, including setting baseElevation.
            if (elevation == null) return null;

            final ElevationSensorAtom newPoint = new ElevationSensorAtom();

            newPoint.elevation = Double.valueOf(elevation.doubleValue() * 1000.0D).intValue();

            if (baseElevation == null) {
                baseElevation = newPoint.elevation;
            }

            newPoint.elevationFull = newPoint.elevation - baseElevation;

            return newPoint;
        }

        /**
         * Same subtraction as calcDelta.
         */
        private static void computeElevationDeltas(ElevationSensorAtom prevPoint, ElevationSensorAtom point) {
            prevPoint.elevationDelta = point.elevation - prevPoint.elevation;
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.ElevationSensor();
        }

        @Override
        protected final void writeBuffer() {
            this.getSensor().getElevationSensorDataDb().saveAtoms(this.getSensor(), buffer);
        }

        @Override
        protected final void storeStats() {
        }

        @Override
        protected final void calcDelta(ElevationSensorAtom prevPoint, ElevationSensorAtom point) {
            // Example: 100000 followed by 100300 gives elevationDelta 300 on the earlier atom;
            // slope reads this value in the same round.
            prevPoint.elevationDelta = point.elevation - prevPoint.elevation;
        }

        @Override
        protected final ElevationSensorAtom createAtom(
                double lat, double lon,
                Double elevation, Double temperature,
                ElevationSensorAtom point
        ) {
            // Points without elevation are skipped, so this channel's times and indices cover only
            // points that have one.
            if (elevation == null) return null;

            final ElevationSensorAtom result = new ElevationSensorAtom();

            // Multiplying by 1000 and calling intValue truncates toward zero, so 123.4567 gives
            // 123456; Java narrowing clamps values outside the int range to Integer.MIN_VALUE or
            // MAX_VALUE.
            result.elevation = Double.valueOf(elevation.doubleValue() * 1000.0D).intValue();

            if (baseElevation == null) {
                baseElevation = result.elevation;
            }
            // Example: a first elevation of 100.0 sets the base to 100000, and a later 102.5 gives
            // 102500 with elevationFull 2500.
            result.elevationFull = result.elevation - baseElevation;

            return result;
        }

    }

    /**
     * Stores the temperature of each point that has one, with its change to the next such point.
     */
    final static class TemperatureChannel extends SensorChannel<TemperatureSensor, TemperatureSensorAtom> {

        public TemperatureChannel(TrackRecorder owner, GpxSource source) {
            super(owner, source, "temperature");
        }

        private static TemperatureSensorAtom[] newBuffer() {
            return new TemperatureSensorAtom[MAX_BATCH];
        }

        @Override
        TemperatureSensorAtom[] createBuffer() {
            return new TemperatureSensorAtom[MAX_BATCH];
        }

        /**
         * Создаем временную точку с температурами
         */
        private static TemperatureSensorAtom createTemperatureAtom(Double temperature) {
            if (temperature == null) return null;

            final TemperatureSensorAtom point = new TemperatureSensorAtom();

            point.temperature = temperature;

            return point;
        }

        /**
         * Same subtraction as calcDelta.
         */
        private static void computeTemperatureDeltas(TemperatureSensorAtom prevPoint, TemperatureSensorAtom point) {
            prevPoint.temperatureDelta = point.temperature - prevPoint.temperature;
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new TemperatureSourceModel();
        }

        @Override
        protected final void writeBuffer() {
            this.getSensor().getTemperatureSensorDataDb().insertAtoms(this.getSensor(), buffer);
        }

        @Override
        protected final void storeStats() {
        }

        @Override
        protected final void calcDelta(TemperatureSensorAtom prevPoint, TemperatureSensorAtom point) {
            // Example: 20.5 followed by 19.0 gives a temperatureDelta of -1.5 on the earlier atom.
            prevPoint.temperatureDelta = point.temperature - prevPoint.temperature;
        }

        @Override
        protected final TemperatureSensorAtom createAtom(
                double lat, double lon,
                Double elevation, Double temperature,
                TemperatureSensorAtom prevAtom
        ) {
            // Points without temperature are skipped, so deltas span the gap to the next point
            // that has one.
            if (temperature == null) return null;

            final TemperatureSensorAtom result = new TemperatureSensorAtom();

            result.temperature = temperature;

            return result;
        }
    }

    /**
     * Computes the step distance between consecutive positions, a running total and speed, reading
     * the geo and elevation channels' completed atoms from the same round.
     */
    final static class DistanceChannel extends SensorChannel<DistanceSensor, DistanceSensorAtom> {

        public DistanceChannel(TrackRecorder owner, GpxSource source) {
            super(owner, source, "distance");
        }

        private static DistanceSensorAtom[] newBuffer() {
            return new DistanceSensorAtom[MAX_BATCH];
        }

        @Override
        DistanceSensorAtom[] createBuffer() {
            return new DistanceSensorAtom[MAX_BATCH];
        }

        /**
         * Создаем временную точку с расчитанной дистанцией
         */
        private DistanceSensorAtom createDistanceAtom() {
            final GeoSensorAtom geo = owner.geoChannel.getTempPoint();
            if (geo == null) return null;

            return new DistanceSensorAtom();
        }

        /**
         * Sum of all step distances so far; each atom's distance is the total before its own step.
         */
        private long totalDistance;
        private int maxSpeed;

        /**
         * Repeats calcDelta's steps, including its updates to totalDistance and maxSpeed, so
         * running it in addition to calcDelta for one step would count that step twice.
         */
        private void computeDistanceDeltas(DistanceSensorAtom prevPoint, DistanceSensorAtom point) {
            // calc distance
            final GeoSensorAtom geoPoint = owner.geoChannel.getPoint();
            final ElevationSensorAtom elePoint = owner.elevationChannel.getPoint();

            double elevation = 0D, elevationNext = 0D;
            if (elePoint != null) {
                elevation = elePoint.elevation / 1000.0D;
                elevationNext = elePoint.getNextElevation() / 1000.0D;
            }

            prevPoint.distanceDelta = Double.valueOf(1000D * GeoUtils.distance(
                    geoPoint.lat, geoPoint.getNextLat(),
                    geoPoint.lon, geoPoint.getNextLon(), elevation, elevationNext
            )).longValue();

            prevPoint.distance = totalDistance;
            totalDistance += prevPoint.distanceDelta;

            // calc speed
            point.speed = prevPoint.calcNextSpeed();
            prevPoint.speedDelta = point.speed - prevPoint.speed;
            maxSpeed = Math.max(maxSpeed, prevPoint.speed);
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new com.dradara.desktop.model.DistanceSensor();
        }

        @Override
        protected final void writeBuffer() {
            this.getSensor().getDistanceSensorDataDb().insertAtoms(this.getSensor(), buffer);
        }

        @Override
        protected final void storeStats() {
            this.getSensor().getDistance().set(totalDistance);
            this.getSensor().getSpeedMax().set(maxSpeed);
        }

        private void linkParentSensors(DistanceSensor sensor) {
            sensor.setParentSensors(owner.geoChannel.getSensor());
        }

        @Override
        protected final void calcDelta(DistanceSensorAtom prevPoint, DistanceSensorAtom point) {
            // calc distance
            final GeoSensorAtom geoPoint = owner.geoChannel.getPoint();
            // geoPoint is the geo atom completed in this round; elevation comes from the elevation
            // channel's last completed atom.
            final ElevationSensorAtom elePoint = owner.elevationChannel.getPoint();

            // Until an elevation atom has been completed both heights stay 0, so the distance is
            // computed with no height change.
            double elevation = 0D, elevationNext = 0D;
            if (elePoint != null) {
                // Dividing by 1000 undoes the elevation channel's scaling.
                elevation = elePoint.elevation / 1000.0D;
                elevationNext = elePoint.getNextElevation() / 1000.0D;
            }

            // The GeoUtils.distance result is multiplied by 1000 and truncated to a long, so
            // 1.2345 becomes 1234.
            prevPoint.distanceDelta = Double.valueOf(1000D * GeoUtils.distance(
                    geoPoint.lat, geoPoint.getNextLat(),
                    geoPoint.lon, geoPoint.getNextLon(), elevation, elevationNext
            )).longValue();

            // Example: steps of 1500 and 2300 give atoms with distance 0 and 1500 and a total of
            // 3800.
            prevPoint.distance = totalDistance;
            totalDistance += prevPoint.distanceDelta;

            // calc speed
            point.speed = prevPoint.calcNextSpeed();
            prevPoint.speedDelta = point.speed - prevPoint.speed;
            // Only prevPoint's speed is counted, so the speed just set on the pending atom enters
            // maxSpeed once that atom is completed.
            maxSpeed = Math.max(maxSpeed, prevPoint.speed);
        }

        @Override
        protected final DistanceSensorAtom createAtom(
                double lat, double lon,
                Double elevation, Double temperature,
                DistanceSensorAtom prevAtom
        ) {
            // Needs geo's pending atom from this round; geo runs first and never skips, so that
            // atom exists from the first point on.
            final GeoSensorAtom geo = owner.geoChannel.getTempPoint();
            if (geo == null) return null;

            return new DistanceSensorAtom();
        }

        @Override
        protected final void onSensorLoaded(DistanceSensor sensor) {
            // Links the new distance sensor to the geo sensor, creating the geo sensor first if it
            // is not there yet.
            sensor.setParentSensors(owner.geoChannel.getSensor());
        }
    }

    /**
     * Combines distance and elevation for each step into climb and descent totals, a slope
     * percentage, a three-way slope type and the distance covered on the current slope type.
     */
    final static class SlopeChannel extends SensorChannel<SlopeSensor, SlopeSensorAtom> {

        public SlopeChannel(TrackRecorder owner, GpxSource source) {
            super(owner, source, "slope");
        }

        private static SlopeSensorAtom[] newBuffer() {
            return new SlopeSensorAtom[MAX_BATCH];
        }

        @Override
        SlopeSensorAtom[] createBuffer() {
            return new SlopeSensorAtom[MAX_BATCH];
        }

        /**
         * Создаем временную точку с расчитанным уклоном
         */
        private SlopeSensorAtom createSlopeAtom(Double elevation) {
            if (elevation == null) return null;

            final DistanceSensorAtom dp = owner.distanceChannel.getTempPoint();
            final ElevationSensorAtom ep = owner.elevationChannel.getTempPoint();

            if (dp == null || ep == null) return null;

            final SlopeSensorAtom point = new SlopeSensorAtom();

            return point;
        }

        /**
         * Running sums of positive and of negative elevation deltas; eleDownTotal is zero or
         * negative.
         */
        private int eleUpTotal;
        private int eleDownTotal;

        /**
         * Repeats calcDelta's steps, including its updates to eleUpTotal and eleDownTotal, so
         * running both for one step would count it twice.
         */
        private void computeSlopeDeltas(SlopeSensorAtom prevPoint, SlopeSensorAtom point) {
            // calc distance
            final DistanceSensorAtom dp = owner.distanceChannel.getPoint();
            final ElevationSensorAtom ep = owner.elevationChannel.getPoint();

            prevPoint.distance = dp.distance;
            prevPoint.distanceDelta = dp.distanceDelta;
            prevPoint.elevation = ep.elevationFull;
            prevPoint.elevationDelta = ep.elevationDelta;

            if (prevPoint.elevationDelta > 0) {
                eleUpTotal += prevPoint.elevationDelta;
            } else if (prevPoint.elevationDelta < 0) {
                eleDownTotal += prevPoint.elevationDelta;
            }

            point.eleUp = eleUpTotal;
            point.eleDown = eleDownTotal;

            point.slopePercent = Float.valueOf(prevPoint.getElevationPercent() * 100.0F).intValue();

            if (point.slopePercent <= -SLOPE_LIMIT_PERCENT) {
                point.slopeType = -1;
            } else if (point.slopePercent >= SLOPE_LIMIT_PERCENT) {
                point.slopeType = 1;
            } else {
                point.slopeType = 0;
            }

            prevPoint.eleUpDelta = point.eleUp - prevPoint.eleUp;
            prevPoint.eleDownDelta = point.eleDown - prevPoint.eleDown;

            if (prevPoint.slopeType == point.slopeType) {
                point.distanceSlope = prevPoint.distanceSlope + prevPoint.distanceDelta;
            } else {
                point.distanceSlope = 0;
            }
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new ElevationSlope();
        }

        @Override
        protected final void writeBuffer() {
            this.getSensor().getSlopeSensorDataDb().insertAtoms(this.getSensor(), buffer);
        }

        /**
         * Threshold compared with slopePercent after scaling by 100.
         */
        private static final float SLOPE_LIMIT_PERCENT = 100F;

        @Override
        protected final void storeStats() {
            this.getSensor().getEleUp().set(eleUpTotal);
            this.getSensor().getEleDown().set(eleDownTotal);
        }

        private void linkSlopeSensors(SlopeSensor sensor) {
            sensor.setParentSensors(owner.distanceChannel.getSensor(), owner.elevationChannel.getSensor());
        }

        @Override
        protected final void calcDelta(SlopeSensorAtom prevPoint, SlopeSensorAtom point) {
            // calc distance
            final DistanceSensorAtom dp = owner.distanceChannel.getPoint();
            // Both atoms were completed in this round by distance and elevation, which come before
            // slope in the array.
            final ElevationSensorAtom ep = owner.elevationChannel.getPoint();

            prevPoint.distance = dp.distance;
            prevPoint.distanceDelta = dp.distanceDelta;
            prevPoint.elevation = ep.elevationFull;
            prevPoint.elevationDelta = ep.elevationDelta;

            // Example: deltas of +300, -200 and +100 give eleUpTotal 400 and eleDownTotal -200; a
            // zero delta changes neither.
            if (prevPoint.elevationDelta > 0) {
                eleUpTotal += prevPoint.elevationDelta;
            } else if (prevPoint.elevationDelta < 0) {
                eleDownTotal += prevPoint.elevationDelta;
            }

            point.eleUp = eleUpTotal;
            point.eleDown = eleDownTotal;

            // getElevationPercent times 100, truncated to an int: 1.5 gives 150 and -0.42 gives
            // -42.
            point.slopePercent = Float.valueOf(prevPoint.getElevationPercent() * 100.0F).intValue();

            // With the limit at 100, 150 gives type 1, -100 gives -1, and anything from -99 to 99
            // gives 0.
            if (point.slopePercent <= -SLOPE_LIMIT_PERCENT) {
                point.slopeType = -1;
            } else if (point.slopePercent >= SLOPE_LIMIT_PERCENT) {
                point.slopeType = 1;
            } else {
                point.slopeType = 0;
            }

            // Each step's delta is the total after minus the total before: eleUp 400 on the
            // successor and 300 on prevPoint give eleUpDelta 100.
            prevPoint.eleUpDelta = point.eleUp - prevPoint.eleUp;
            prevPoint.eleDownDelta = point.eleDown - prevPoint.eleDown;

            // Distance on one slope type grows while the type repeats: a prev distanceSlope of
            // 4000 and a distanceDelta of 1500 give 5500, and any type change restarts at 0.
            if (prevPoint.slopeType == point.slopeType) {
                point.distanceSlope = prevPoint.distanceSlope + prevPoint.distanceDelta;
            } else {
                point.distanceSlope = 0;
            }
        }

        @Override
        protected final SlopeSensorAtom createAtom(
                double lat, double lon,
                Double elevation, Double temperature,
                SlopeSensorAtom prevAtom
        ) {
            // Points without elevation are skipped, as are rounds in which distance or elevation
            // has no pending atom yet.
            if (elevation == null) return null;

            final DistanceSensorAtom dp = owner.distanceChannel.getTempPoint();
            final ElevationSensorAtom ep = owner.elevationChannel.getTempPoint();

            if (dp == null || ep == null) return null;

            final SlopeSensorAtom result = new SlopeSensorAtom();

            return result;
        }

        @Override
        protected final void onSensorLoaded(SlopeSensor sensor) {
            // Links the new slope sensor to both the distance and elevation sensors, creating
            // either one if needed.
            sensor.setParentSensors(owner.distanceChannel.getSensor(), owner.elevationChannel.getSensor());
        }

    }

    /**
     * Copies the speed values computed by the distance channel into a separate series and tracks
     * their maximum.
     */
    final static class SpeedChannel extends SensorChannel<SpeedSensor, SpeedSensorAtom> {

        public SpeedChannel(TrackRecorder owner, GpxSource source) {
            super(owner, source, "speed");
        }

        private static SpeedSensorAtom[] newBuffer() {
            return new SpeedSensorAtom[MAX_BATCH];
        }

        @Override
        SpeedSensorAtom[] createBuffer() {
            return new SpeedSensorAtom[MAX_BATCH];
        }

        /**
         * Создаем временную точку с расчитанной скоростью
         */
        private SpeedSensorAtom createSpeedAtom() {
            final DistanceSensorAtom distance = owner.distanceChannel.getTempPoint();
            if (distance == null) return null;

            return new SpeedSensorAtom();
        }

        /**
         * Largest of the completed atoms' speeds and of the successor speeds read from distance.
         */
        private int maxSpeed;

        private void computeSpeedDeltas(SpeedSensorAtom prevPoint, SpeedSensorAtom point) {
            final DistanceSensorAtom dp = owner.distanceChannel.getPoint();

            prevPoint.speed = dp.speed;
            prevPoint.speedDelta = dp.speedDelta;

            point.speed = dp.getNextSpeed();

            maxSpeed = Math.max(maxSpeed, Math.max(prevPoint.speed, point.speed));
        }

        @Override
        com.dradara.project.model.Sensor createStorage() {
            return new SpeedMaxSourceModel();
        }

        @Override
        protected final void writeBuffer() {
            this.getSensor().getSpeedSensorDataDb().insertAtoms(this.getSensor(), buffer);
        }

        @Override
        protected final void storeStats() {
            this.getSensor().getSpeedMax().set(maxSpeed);
        }

        private void linkSpeedSensors(SpeedSensor sensor) {
            sensor.setParentSensors(owner.distanceChannel.getSensor());
        }

        @Override
        protected final void calcDelta(SpeedSensorAtom prevPoint, SpeedSensorAtom point) {
            final DistanceSensorAtom dp = owner.distanceChannel.getPoint();

            // dp is the distance atom completed in this round, whose speed and speedDelta were set
            // by distance's calcDelta.
            prevPoint.speed = dp.speed;
            prevPoint.speedDelta = dp.speedDelta;

            point.speed = dp.getNextSpeed();

            // Example: speeds of 12 and 15 with maxSpeed 14 give 15.
            maxSpeed = Math.max(maxSpeed, Math.max(prevPoint.speed, point.speed));
        }

        @Override
        protected final SpeedSensorAtom createAtom(
                double lat, double lon,
                Double elevation, Double temperature,
                SpeedSensorAtom prevAtom
        ) {
            // A speed atom is produced only in rounds where distance has a pending atom.
            final DistanceSensorAtom distance = owner.distanceChannel.getTempPoint();
            if (distance == null) return null;

            return new SpeedSensorAtom();
        }

        @Override
        protected final void onSensorLoaded(SpeedSensor sensor) {
            // Links the new speed sensor to the distance sensor, creating that sensor first if
            // needed.
            sensor.setParentSensors(owner.distanceChannel.getSensor());
        }

    }

    /**
     * Rounds half up through the decimal string. roundTo(2.345, 2) gives 2.35, whereas the raw
     * binary double lies just under 2.345; -2.345 gives -2.35 because HALF_UP rounds away from
     * zero.
     */
    private static double roundTo(double value, int decimalPoint) {
        final BigDecimal bd = new BigDecimal(Double.toString(value)).setScale(decimalPoint, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

}
