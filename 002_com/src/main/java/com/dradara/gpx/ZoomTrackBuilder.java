/*
 * Builds one sensor's track at a coarser zoom. It reads atoms page by page from the nearest finer
 * zoom already present and merges consecutive atoms that land within a few pixels of each other at
 * the target zoom. The inner AtomBatcher buffers merged atoms and writes them in batches through
 * the sensor's geo data DAO. Old rows for the target zoom are deleted first. The zoom's bit in the
 * sensor mask is set and saved only after every source atom has been processed, so a cancelled
 * build is redone on the next run.
 */
package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.geo.state.GeoPosition;
import com.dradara.geo.state.ZoomLevel;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.db.GeoDataDao;
import com.dradara.sensor.db.GeoSensorProvider;
import com.dradara.sensor.db.SensorDbProvider;
import com.dradara.sensor.list.GeoAtomList;
import com.dradara.sdk.data.GeoSensorAtom;

import org.cydebex.core.state.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a track on a specific zoom.
 */
public class ZoomTrackBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(ZoomTrackBuilder.class);

    /** Batch size for atom buffering. */
    private static final int BATCH_SIZE = 128;

    /** Merge threshold: atoms closer than this on both axes are merged. */
    public static final int PIXEL_THRESHOLD = 4;

    private final GeoSensor sensor;
    private final ZoomLevel zoom;
    /**
     * The key joins the sensor id and the zoom number with an underscore. For example, sensor 7 at
     * zoom 12 gives 7_12.
     */
    private final String key;

    private final ProgressListener progress;
    private final Cancellation cancelToken;
    /**
     * Mirrors the values sent to the listener, so pollers can read them through the getters.
     */
    private int progressTotal;
    private int progressCurrent;

    /**
     * Batches GeoSensorAtoms with position-based merging.
     * Groups atoms that fall within PIXEL_THRESHOLD of the current cell start
     * into a single atom.
     */
    private final class AtomBatcher {

        public final GeoSensor sensor;
        private final GeoSensorAtom[] atoms;
        private int count;
        /**
         * Numbers emitted atoms consecutively from zero within one build, across batch flushes.
         */
        private int atomIndex;

        /**
         * pendingAtom is the merged atom being grown. pendingCell is the pixel position of its
         * first atom, and each later atom is compared against it, so the cell does not drift as
         * atoms merge.
         */
        GeoSensorAtom pendingAtom;
        GeoPosition pendingCell;

        private final GeoDataDao geoDb;

        public AtomBatcher() {
            this.atoms = new GeoSensorAtom[BATCH_SIZE];
            this.count = 0;
            this.atomIndex = 0;
            this.pendingAtom = null;
            this.pendingCell = null;

            this.sensor = ZoomTrackBuilder.this.sensor;
            // Finds the DAO the same way run does, through the project that owns the sensor.
            this.geoDb = ((GeoSensorProvider) ((ProjectItem) sensor).getProject()
                    .getSourceDb().getSensorsDb().findSensorDb(sensor)).getGeoSensorDataDb();
        }

        /**
         * After saving, the filled slots are cleared and count is reset, so the array is refilled
         * from index zero.
         */
        private void flush() {
            if (count == 0) return;
            geoDb.saveAtoms(sensor, zoom.getZoom(), atoms);
            for (int i = 0; i < count; i++) {
                atoms[i] = null;
            }
            count = 0;
        }

        private void startCell(GeoSensorAtom a) {
            // A new atom is built from the first one, so later merges accumulate in that object.
            pendingAtom = new GeoSensorAtom(a, a.timeRaw);
            pendingAtom.index = atomIndex++;
            pendingCell = zoom.toPixelPoint(pendingAtom.lat, pendingAtom.lon);
        }

        public final void add(GeoSensorAtom a) {
            if (pendingAtom == null) {
                startCell(a);
                return;
            }

            GeoPosition p = zoom.toPixelPoint(a.lat, a.lon);
            Point d = GeoPosition.delta(pendingCell, p).abs();

            // Both axes must be under the threshold. With the cell at pixel (100,200), an atom at
            // (103,197) has delta (3,3) and is merged. An atom at (104,200) has an x delta of 4
            // and starts a new cell.
            if (d.getX() < PIXEL_THRESHOLD && d.getY() < PIXEL_THRESHOLD) {
                pendingAtom.add(a);
                return;
            }

            // The closed cell enters the batch before the next one starts, so output order follows
            // input order.
            atoms[count++] = pendingAtom;
            if (count >= BATCH_SIZE) {
                flush();
            }

            startCell(a);
        }

        /**
         * Must be called once after the last add. Otherwise the pending cell and a partial batch
         * are never written.
         */
        public final void finish() {
            if (pendingAtom != null) {
                atoms[count++] = pendingAtom;
                pendingAtom = null;
            }
            flush();
        }
    }

    /**
     * @param sensor track source
     * @param zoom target zoom
     * @param progress progress listener
     * @param cancelToken cancellation token
     */
    public ZoomTrackBuilder(GeoSensor sensor, ZoomLevel zoom, ProgressListener progress, Cancellation cancelToken) {
        this.sensor = sensor;
        this.zoom = zoom;
        this.key = String.format("%s_%s", sensor.getId(), zoom.getZoom());
        this.progress = progress == null ? ProgressListener.NO_OP : progress;
        this.cancelToken = cancelToken == null ? Cancellation.NONE : cancelToken;
    }

    private ZoomTrackBuilder(GeoSensor sensor, ZoomLevel zoom) {
        this(sensor, zoom, ProgressListener.NO_OP, Cancellation.NONE);
    }

    public GeoSensor getSensor() {
        return sensor;
    }

    public ZoomLevel getZoom() {
        return zoom;
    }

    public String getKey() {
        return key;
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    public int getProgressCurrent() {
        return progressCurrent;
    }

    public final ScanStatus run() {
        Project project = sensor.getProject();

        if (sensor.getZooms().hasBit(zoom.getZoom())) {
            return ScanStatus.SUCCESS;
        }

        SensorDbProvider sqlExec = project.getSourceDb().getSensorsDb();
        GeoSensorProvider sensorSqlExec = (GeoSensorProvider) sqlExec.findSensorDb(sensor);
        GeoDataDao geoDb = sensorSqlExec.getGeoSensorDataDb();

        // Clears any rows left by an earlier interrupted build before new ones are written.
        geoDb.deleteZoom(sensor, zoom);

        AtomBatcher batcher = new AtomBatcher();

        // nearest finer zoom that already exists, used as the data source
        int top = zoom.getZoom() + 1;
        // The search climbs from zoom+1 and stops at 19 even if that bit is unset. For example,
        // target 15 with bits 17 and 19 set reads from 17.
        while (top < 19 && !sensor.getZooms().hasBit(top)) {
            top++;
        }

        LOG.info(String.format("Create zoom %s from %s by sensor=%s",
                zoom.getZoom(), top, sensor.getId()));

        // The count is read once, and paging by offset continues until it reaches this count.
        int total = geoDb.countAtoms(sensor, top);

        progressTotal = total;
        progressCurrent = 0;
        progress.setTotal(total);

        int offset = 0;
        // The page size of 64 is independent of the batch size used for writing.
        final int pageSize = 64;

        while (offset < total) {
            GeoAtomList page = geoDb.queryPage(sensor, top, offset, pageSize);
            for (GeoSensorAtom a : page) {
                // Returning here skips finish, so buffered atoms are not written and the zoom bit
                // stays clear.
                if (cancelToken.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }
                batcher.add(a);
                progressCurrent++;
                progress.setCurrent(progressCurrent);
            }
            offset += pageSize;
        }
        batcher.finish();

        // The bit is set only after finish has written every atom.
        sensor.getZooms().setBit(zoom.getZoom());

        sqlExec.updateZooms(sensor);
        project.clearSourceCache();

        return ScanStatus.SUCCESS;
    }

}
