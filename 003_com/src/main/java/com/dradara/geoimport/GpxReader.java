/*
 * Recursively walks the project's folder tree and, for each GPX source whose zoom bit 19 is not
 * set, parses the file twice: first with TrackStatistics to count points, then with
 * TrackSensorCache to read the geo data. After both passes it sets bit 19, saves the stats and
 * parse time, writes the start and duration into the source's period when a first point was found,
 * and notifies the project. Cancellation is checked before each source and after each pass;
 * CANCELLED from any nested folder ends the whole walk, while FAILED stops only that source and
 * the walk goes on.
 */
package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.SourceDb;
import com.dradara.a.b.g.gpx.GpxTrackParser;
import com.dradara.a.b.g.gpx.TrackSensorCache;
import com.dradara.a.b.g.gpx.TrackStatistics;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.cydebex.core.state.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpxReader {
    private static final Logger LOG = LoggerFactory.getLogger(GpxReader.class);

    private static final String LOG_PREFIX = "GPX reader. ";

    private final Project context;
    private final ProgressListener options;
    private final Cancellation cancellation;

    /* текущее состояние */
    private TrackSensorCache geoReader;
    /**
     * Both fields are set while a source is parsed and reset to null only after it succeeds, so
     * after a FAILED or CANCELLED return they still refer to that source.
     */
    private GpxSource source;

    private GpxReader(Project archive, ProgressListener options, Cancellation cancellation) {
        this.context = archive;
        this.options = options == null ? ProgressListener.NO_OP : options;
        this.cancellation = cancellation == null ? Cancellation.NONE : cancellation;
    }

    private GpxReader(Project archive) {
        this(archive, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private Project getContext() {
        return context;
    }

    private GpxSource getSource() {
        return source;
    }

    private TrackSensorCache getGeoReader() {
        return geoReader;
    }

    private ScanStatus processAll() {
        return processContainer(context.getRoot());
    }

    private ScanStatus processContainer(FolderSource fs) {
        if (cancellation.isCancelled())
            return ScanStatus.CANCELLED;

        for (SourceNode bs : fs.getChilds()) {
            // Nodes that are neither GPX sources nor folders count as success and are passed over.
            ScanStatus status = ScanStatus.SUCCESS;
            if (bs instanceof GpxSource gpx)
                status = processSource(gpx);
            else if (bs instanceof FolderSource fss)
                status = processContainer(fss);

            if (status == ScanStatus.CANCELLED)
                return ScanStatus.CANCELLED;
        }
        return ScanStatus.SUCCESS;
    }

    private ScanStatus processSource(GpxSource source) {
        if (this.cancellation.isCancelled())
            return ScanStatus.CANCELLED;

        // Bit 19 is set further down only after both passes and the finish step, so a set bit
        // means this file was fully read before.
        if (source.getZooms().hasBit(19)) {
            LOG.info(LOG_PREFIX + "{}: The data is unchanged. Completed", source.getRelativePath());
            return ScanStatus.SUCCESS;
        }

        LOG.info(LOG_PREFIX + "{}: Start ", source.getRelativePath());

        this.source = source;

        // Parser
        GpxTrackParser parser = new TrackStatistics(
                context,
                source);

        try {
            LOG.info(LOG_PREFIX + "{}: Starting to count the entries...", source.getRelativePath());
            parser.parse();
        } catch (IOException | XMLStreamException e) {
            LOG.error(e.getMessage(), e);
            return ScanStatus.FAILED;
        }

        if (this.cancellation.isCancelled())
            return ScanStatus.CANCELLED;

        LOG.info(LOG_PREFIX + "{}: Successfully. Total elements = {}", source.getRelativePath(), parser.getPointCount());
        // The point count from the first pass is stored before the second pass starts.
        source.getTotalPoints().set(parser.getPointCount());

        this.geoReader = new TrackSensorCache(
                context,
                source
        );

        try {
            LOG.info(LOG_PREFIX + "{}: Starting to read geo data...", source.getRelativePath());
            geoReader.parse();
        } catch (IOException | XMLStreamException e) {
            LOG.error(e.getMessage(), e);
            return ScanStatus.FAILED;
        }

        if (this.cancellation.isCancelled())
            return ScanStatus.CANCELLED;

        geoReader.onFinish();

        SourceDb store = context.getSourceDb();

        // Save flags
        source.getZooms().setBit(19);
        store.getGPXSourceDb().saveStats(source);

        source.getParseTime().setNow();
        store.updateParseTime(source);

        // A first point of 0 or less counts as no timestamps found and leaves the stored period
        // unchanged; otherwise start gets the first point and duration gets the value from
        // getSecondPoint.
        if (geoReader.getFirstPoint() > 0) {
            Period period = source.getDateTime().getRawPeriod();
            period.getStart().set(geoReader.getFirstPoint());
            period.getDuration().set(geoReader.getSecondPoint());
            store.updateDateTime(source);
        }

        LOG.info(LOG_PREFIX + "{}: The file has been read successfully. Total elements = {}", source.getRelativePath(), source.getTotalPoints().getZeroIfNull());
        this.geoReader = null;
        this.source = null;

        // This is the parameter, so clearing the field just above does not affect it.
        context.notifySourceImported(source);

        return ScanStatus.SUCCESS;
    }
}
