/*
 * Walks the project's source tree depth-first and imports each GPX source whose zoom mask does not
 * yet have bit 19 set. Each track is read in two passes. A TrackStatistics pass counts the points
 * and stores the count as the source's total. A TrackRecorder pass then reads the geo data, after
 * which the bit is set and stats, parse time and time period are written to the source database.
 * While a track is processed, the current source and recorder are held in fields and exposed
 * through the getters. Cancellation is checked before each folder and track and after each parse
 * pass.
 */
package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.a.b.g.gpx.GpxTrackParser;
import com.dradara.a.b.g.gpx.TrackStatistics;
import com.dradara.project.Project;
import com.dradara.sensor.track.TrackRecorder;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.SourceDb;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.cydebex.core.state.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpxImporter {

    private static final Logger LOG = LoggerFactory.getLogger(GpxImporter.class);
    private static final String LOG_PREFIX = "GPX reader. ";

    private final Project project;
    private final ProgressListener progress;
    private final Cancellation cancelToken;
    private TrackRecorder reader;
    private GpxSource currentSource;

    public GpxImporter(Project project, ProgressListener progress, Cancellation cancelToken) {
        this.project = project;
        // A null listener or token is replaced by a no-op instance, so later calls need no null
        // checks.
        this.progress = progress == null ? ProgressListener.NO_OP : progress;
        this.cancelToken = cancelToken == null ? Cancellation.NONE : cancelToken;
    }

    private GpxImporter(Project project) {
        this(project, ProgressListener.NO_OP, Cancellation.NONE);
    }

    public Project getProject() {
        return project;
    }

    public GpxSource getSourceCurrent() {
        return currentSource;
    }

    public TrackRecorder getReader() {
        return reader;
    }

    /**
     * The total is set to zero and not updated here. The result is only SUCCESS or CANCELLED,
     * because a FAILED track is logged and the walk continues.
     */
    public final ScanStatus run() {
        progress.setTotal(0);
        ScanStatus status = parseGroup(project.getRoot());
        return status;
    }

    /**
     * Children are visited in the order getChilds returns them. Only CANCELLED from a child ends
     * the loop early; nodes that are neither GPX sources nor folders are passed over.
     */
    private ScanStatus parseGroup(FolderSource folder) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        for (SourceNode src : folder.getChilds()) {
            ScanStatus cycleSt = ScanStatus.SUCCESS;

            if (src instanceof GpxSource gpxSource) {
                cycleSt = parseTrack(gpxSource);
            } else if (src instanceof FolderSource folder2) {
                cycleSt = parseGroup(folder2);
            }
            if (cycleSt == ScanStatus.CANCELLED) {
                return ScanStatus.CANCELLED;
            }
        }

        return ScanStatus.SUCCESS;
    }

    private ScanStatus parseTrack(GpxSource source) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // Bit 19 is set at the end of a successful import, so a source that already has it is
        // skipped. A source without it is read again on the next run.
        if (source.getZooms().hasBit(19)) {
            LOG.info(LOG_PREFIX + "{}: The data is unchanged. Completed", source.getRelativePath());
            return ScanStatus.SUCCESS;
        }

        LOG.info(LOG_PREFIX + "{}: Start ", source.getRelativePath());
        this.currentSource = source;

        // The first pass only counts entries. Its count is stored as the source's total points
        // before the second pass starts.
        GpxTrackParser trkCounter = new TrackStatistics(project, source);

        try {
            LOG.info(LOG_PREFIX + "{}: Starting to count the entries...", source.getRelativePath());
            trkCounter.parse();
        } catch (IOException | XMLStreamException e) {
            LOG.error(e.getMessage(), e);
            return ScanStatus.FAILED;
        }

        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        LOG.info(LOG_PREFIX + "{}: Successfully. Total elements = {}", source.getRelativePath(), trkCounter.getPointCount());

        source.getTotalPoints().set(trkCounter.getPointCount());

        // The recorder is kept in a field so getReader can return it while it parses.
        reader = new TrackRecorder(project, source);
        try {
            LOG.info(LOG_PREFIX + "{}: Starting to read geo data...", source.getRelativePath());
            reader.parse();
        } catch (IOException | XMLStreamException e) {
            LOG.error(e.getMessage(), e);
            return ScanStatus.FAILED;
        }

        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // finish runs only after a complete parse with no cancellation. A cancelled track returns
        // before bit 19 is set, so it is imported again later.
        reader.finish();

        SourceDb sourceDb = project.getSourceDb();

        source.getZooms().setBit(19);
        sourceDb.getGPXSourceDb().saveStats(source);

        source.getParseTime().setNow();
        sourceDb.updateParseTime(source);

        // A start time of zero or less is treated as absent, and the stored period is then left
        // unchanged.
        if (reader.getStartTime() > 0) {
            Period period = source.getDateTime().getRawPeriod();
            period.getStart().set(reader.getStartTime());
            period.getDuration().set(reader.getDuration().longValue());

            sourceDb.updateDateTime(source);
        }

        LOG.info(LOG_PREFIX + "{}: The file has been read successfully. Total elements = {}", source.getRelativePath(), source.getTotalPoints().getZeroIfNull());

        reader = null;
        currentSource = null;

        // The notification comes last, after every database update and after both fields are
        // reset.
        project.notifySourceImported(source);

        return ScanStatus.SUCCESS;
    }

}
