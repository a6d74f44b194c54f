/*
 * Builds the points of one geo sensor at one zoom level from the nearest higher zoom level already
 * built, merging consecutive atoms that lie within a few pixels of each other at the target zoom.
 * buildTracks returns at once if the sensor's zoom bits already include the target. Otherwise it
 * deletes old rows for that zoom, picks the source level, pages through its atoms into an
 * AtomBatch, which writes merged clusters in batches, and then sets and saves the zoom bit and
 * clears the project's source cache. totalAtoms and progress show how far the paging has got.
 */
package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.db.GeoDataDao;
import com.dradara.sensor.db.GeoSensorProvider;
import com.dradara.sensor.db.SensorDbProvider;
import com.dradara.geo.state.GeoPosition;
import com.dradara.geo.state.ZoomLevel;
import com.dradara.sdk.data.GeoSensorAtom;

import org.cydebex.core.state.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Создание треков разных масштабов
 */
public class TrackBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(TrackBuilder.class);
    private static final int BATCH_SIZE = 128;
    /**
     * Pixel threshold at the target zoom: an atom joins the open cluster only when both its x and
     * y distance from the cluster's anchor are below 4.
     */
    public static final int NEARBY_DISTANCE = 4;

    private final GeoSensor source;
    private final ZoomLevel zoom;
    private final String SOURCE_KEY;

    private final ProgressListener options;
    private final Cancellation cancellation;

    private int totalAtoms;
    private int progress;

    private TrackBuilder(
            GeoSensor source,
            ZoomLevel targetZoom,
            ProgressListener options,
            Cancellation cancellation
    ) {
        this.source = source;
        this.zoom = targetZoom;
        // Joins sensor id and target zoom number, so sensor 7 at zoom 12 gives "7_12".
        this.SOURCE_KEY = String.format("%s_%s", source.getId(), this.zoom.getZoom());
        this.options = options == null ? ProgressListener.NO_OP : options;
        this.cancellation = cancellation == null ? Cancellation.NONE : cancellation;
    }

    private TrackBuilder(
            GeoSensor source,
            ZoomLevel targetZoom
    ) {
        this(source, targetZoom, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private GeoSensor getSource() {
        return source;
    }

    private ZoomLevel getZoom() {
        return zoom;
    }

    private String getSourceKey() {
        return SOURCE_KEY;
    }

    private int getTotalAtoms() {
        return totalAtoms;
    }

    private int getProgress() {
        return progress;
    }

    private ScanStatus buildTracks() {
        Project project = source.getProject();

        if (source.getZooms().hasBit(zoom.getZoom()))
            return ScanStatus.SUCCESS;

        SensorDbProvider store = project.getSourceDb().getSensorsDb();
        GeoSensorProvider gsp = (GeoSensorProvider) store.findSensorDb(source);
        GeoDataDao dao = gsp.getGeoSensorDataDb();
        // Rows for the target zoom are deleted before any are written, so rows left by an
        // interrupted earlier build are not kept alongside the new ones.
        dao.deleteZoom(source, zoom);

        AtomBatch bulkInTracks = new AtomBatch();

        // ближайший более подробный масштаб, уже построенный ранее
        int fromZoom = this.zoom.getZoom() + 1;
        // Searches upward from target + 1 for a built level and stops at 19 even if that bit is
        // unset; bit 19 is the one GpxReader sets after a full read. For target 15 with bits 17
        // and 19 set, fromZoom becomes 17.
        while (fromZoom < 19 && !source.getZooms().hasBit(fromZoom)) {
            fromZoom++;
        }

        LOG.info(String.format("Create zoom %s from %s by sensor=%s", this.zoom.getZoom(), fromZoom, source.getId()));

        // Counted once before paging; the loop below stops when the offset reaches this count.
        totalAtoms = dao.countAtoms(source, fromZoom);
        this.progress = 0;

        // читаем атомы страницами по 64
        int offset = 0;
        while(offset < this.totalAtoms) {
            for (GeoSensorAtom atom : dao.queryPage(source, fromZoom, offset, 64)) {
                // On cancel, clusters still buffered are not written and the zoom bit stays unset,
                // so the next run deletes this zoom's rows and starts over.
                if (cancellation.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }
                bulkInTracks.add(atom);
                this.progress++;
            }
            offset += 64;
        }

        bulkInTracks.finish();

        // Set only after finish has written the last cluster, which lets the early return at the
        // top treat this zoom as complete.
        source.getZooms().setBit(this.zoom.getZoom());

        store.updateZooms(source);
        project.clearSourceCache();
        return ScanStatus.SUCCESS;
    }

    /**
     * Merges atoms, in the order the pages return them, into clusters and buffers finished
     * clusters for batch writes; current is the open cluster and currentCluster is its anchor
     * pixel.
     */
    private final class AtomBatch {
        public final GeoSensor source;
        private final GeoSensorAtom[] atoms = new GeoSensorAtom[BATCH_SIZE];
        private final GeoDataDao writer;
        private int count = 0;
        private int nextIndex = 0;

        GeoSensorAtom current = null;
        GeoPosition currentCluster = null;

        public AtomBatch() {
            this.source = TrackBuilder.this.source;
            this.writer = ((GeoSensorProvider) source.getProject().getSourceDb().getSensorsDb().findSensorDb(source)).getGeoSensorDataDb();
        }

        private void flush() {
            if (count == 0)
                return;
            writer.saveAtoms(this.source, zoom.getZoom(), atoms);
            // Slots are set back to null so clusters from this batch are not in the array when it
            // is next written.
            for (int i = 0; i < count; i++) {
                atoms[i] = null;
            }
            count = 0;
        }

        private void startTrack(GeoSensorAtom atom) {
            // A copy of the first atom becomes the cluster, and its pixel position is the anchor
            // later atoms are compared with; the anchor does not move as atoms merge.
            current = new GeoSensorAtom(atom, atom.timeRaw);
            // Clusters are numbered 0, 1, 2 and so on in the order they are started within one
            // build.
            current.index = nextIndex++;
            currentCluster = zoom.toPixelPoint(current.lat, current.lon);
        }

        public final void add(GeoSensorAtom item) {
            if (current == null) {
                startTrack(item);
                return;
            }

            GeoPosition pixel = zoom.toPixelPoint(item.lat, item.lon);
            Point dist = GeoPosition.delta(currentCluster, pixel).abs();
            // The comparison is strict: a delta of (3, 3) merges, while (4, 0) starts a new
            // cluster.
            boolean isNear = dist.getX() < NEARBY_DISTANCE && dist.getY() < NEARBY_DISTANCE;

            if (isNear) {
                current.add(item);
                return;
            }

            // The finished cluster is queued and flushed once 128 atoms collect; the last open
            // cluster is queued by finish.
            atoms[count++] = current;
            if (count >= BATCH_SIZE)
                flush();

            startTrack(item);
        }

        public final void finish() {
            // Queues the last open cluster; if no atoms were added, flush sees a count of 0 and
            // writes nothing.
            if (current != null) {
                atoms[count++] = current;
                current = null;
            }
            flush();
        }
    }

}
