/*
 * Sensor for geographic data. It keeps the data bounds as a child state filled by loadFrom, and it
 * queries geo points and land bounds from the project's geo DAO. approximateZoom maps a requested
 * zoom to the nearest zoom at or above it for which data exists, and asks the project's zoom queue
 * to prepare the requested level when the two differ. queryGeoData uses that zoom to load points
 * for a time window, and queryLandBounds computes bounds over the sensor's own start time and
 * duration.
 */
package com.dradara.sensor;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.map.state.geo.BoundsState;
import com.dradara.geo.state2.LonLatBounds;
import com.dradara.sdk.data.IGeoSensor;
import com.dradara.sdk.data.LandBounds;
import com.dradara.sensor.list.GeoAtomList;
import com.dradara.sensor.db.GeoDataDao;
import com.dradara.sensor.db.GeoSensorProvider;

import org.cydebex.core.state.State;

public class GeoSensor extends Sensor
        implements IGeoSensor {

    /**
     * Географические границы данных датчика
     */
    private final BoundsState bounds = new BoundsState();

    public GeoSensor(SourceNode source) {
        super(source);

        addChildState(bounds);
    }

    private GeoSensor(SourceNode source, com.dradara.project.model.GeoSensor model) {
        this(source);

        // Loading follows this(source), so the bounds state already exists when it is set.
        loadFrom(model);
    }

    public BoundsState getBounds() {
        return bounds;
    }

    public GeoSensorProvider getGeoSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getGeoSensorDb();
    }

    public GeoDataDao getGeoSensorDataDb() {
        return getGeoSensorDb().getGeoSensorDataDb();
    }

    @Override
    public final void loadFrom(com.dradara.project.model.Sensor model) {
        super.loadFrom(model);
        // The cast throws ClassCastException if a model for another sensor kind is passed.
        com.dradara.project.model.GeoSensor m = (com.dradara.project.model.GeoSensor) model;
        var boundsState = bounds;
        // The boxed values may be null and are passed to setCoords unchanged.
        Double minLat = m.getLatMinAttr().get();
        Double minLon = m.getLonMinAttr().get();
        Double maxLat = m.getLatMaxAttr().get();
        Double maxLon = m.getLonMaxAttr().get();
        // Latitude comes before longitude in both setCoords calls.
        boundsState.getMin().setCoords(minLat, minLon);
        boundsState.getMax().setCoords(maxLat, maxLon);
    }

    /**
     * Synchronized on the sensor, so queries on the same sensor run one at a time.
     */
    private synchronized GeoAtomList queryGeoData(ZoomLevel zoom, long startTime, long duration) {
        // The data is loaded at the approximated zoom, which may be coarser or finer than
        // requested depending on which levels are available.
        int approxZoom = this.approximateZoom(zoom.getZoom());
        return getGeoSensorDataDb().loadAtomsByTime(this, approxZoom, startTime, duration);
    }

    /**
     * Аппроксимация (приближение) значения Zoom
     *
     * @param zoomValue Нужный Zoom (на него направляется пользователь)
     * @return Zoom с которого будет сделана аппроксимация
     */
    public int approximateZoom(int zoomValue) {
        ZoomLevel rq = new ZoomLevel(zoomValue);
        int zoom;
        // Ищем первый доступный Zoom, начиная с нужного
        for (zoom = rq.getZoom(); zoom <= 19 && !getZooms().hasBit(zoom); zoom++) {
        }

        // Запрашиваем загрузку данных в нужном Zoom
        ZoomLevel currentZoom = new ZoomLevel(zoom);
        // Example: asking for 12 when only bit 14 is set returns 14 and queues a request for 12;
        // if 12 is already set, nothing is queued.
        if (currentZoom.getZoom() != rq.getZoom()) {
            getSource().getProject().getGeoZoomQueue().request(this, rq);
        }

        return currentZoom.getZoom();
    }

    public LandBounds queryLandBounds() {
        // Uses the raw start time and the duration, so the bounds cover the sensor's whole
        // recorded period.
        long startTime = this.getStartTimeRaw();
        long duration = this.getDuration();

        LonLatBounds bounds = getGeoSensorDataDb().computeBounds(this, startTime, duration);

        // Empty bounds give null; otherwise the values are passed in the order lat min, lon min,
        // lat max, lon max.
        return bounds.isEmpty() ? null
                : new LandBounds(bounds.getLatMin(), bounds.getLonMin(), bounds.getLatMax(), bounds.getLonMax());
    }

    /**
     * Inherited sensor snapshot whose getOwner is narrowed to GeoSensor.
     */
    public final class GeoSensorState extends SensorState {

        protected GeoSensorState() {
            super();
        }

        @Override
        public final GeoSensor getOwner() {
            return (GeoSensor) super.getOwner();
        }
    }

    public final class GeoSensorChanges extends SensorChanges {

        public GeoSensorChanges(GeoSensorState lastState, GeoSensorState currState) {
            super(lastState, currState);
        }
    }

    @Override
    protected State.ItemState initState() {
        return new GeoSensorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        // Both arguments must be GeoSensorState, as built by initState, or the casts throw.
        return new GeoSensorChanges((GeoSensorState) lastState, (GeoSensorState) currState);
    }
}
