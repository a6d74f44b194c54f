/*
 * Reads every TelemigerSource found in a depth-first walk of the project's source tree. Each file
 * gets two passes: a DiscardingCsvReader counts its data lines into the total points, then a
 * SensorAggregator loads the data and gives the first and last sample times. After a successful
 * read, bit 19 is set and saved with the stats, the parse time is stamped, the period is updated
 * when a start time exists, and the project is notified. currentSource is cleared in finally,
 * while geoReader is cleared only after a successful read.
 */
package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.cache.CsvTrackReader;
import com.dradara.sensor.csv.DiscardingCsvReader;
import com.dradara.sensor.csv.SensorAggregator;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.SourceDb;
import com.dradara.sensor.TelemigerSource;

import java.io.IOException;

import org.cydebex.core.state.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmgFileReader {
    private static final Logger LOG = LoggerFactory.getLogger(TmgFileReader.class);
    private static final String LOG_PREFIX = "TMGFile reader. ";

    private final Project context;
    private final ProgressListener listener;
    private final Cancellation cancelToken;

    private SensorAggregator geoReader;
    private TelemigerSource currentSource;

    private TmgFileReader(Project context, ProgressListener listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private TmgFileReader(Project context) {
        this(context, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private Project getContext() {
        return context;
    }

    private TelemigerSource getCurrentSource() {
        return currentSource;
    }

    private SensorAggregator getGeoReader() {
        return geoReader;
    }

    private ScanStatus run() {
        final ProgressListener l = listener;
        ScanStatus result = processFolder((FolderSource) context.getRoot());
        final ProgressListener l2 = listener;
        return result;
    }

    private ScanStatus processFolder(FolderSource folder) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        for (SourceNode source : folder.getChilds()) {
            // Other node types count as success and are passed over.
            ScanStatus status = ScanStatus.SUCCESS;

            if (source instanceof TelemigerSource tmg) {
                status = readTmgFile(tmg);
            } else if (source instanceof FolderSource sub) {
                status = processFolder(sub);
            }

            // Only cancellation stops the walk; after a FAILED file the walk goes on to its
            // siblings.
            if (status == ScanStatus.CANCELLED) {
                return ScanStatus.CANCELLED;
            }
        }

        return ScanStatus.SUCCESS;
    }

    private ScanStatus readTmgFile(TelemigerSource source) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // flag 19 is set once the file data has been read
        if (source.getZooms().hasBit(19)) {
            LOG.info(LOG_PREFIX + "{}: The data is unchanged. Completed", source.getRelativePath());
            return ScanStatus.SUCCESS;
        }

        LOG.info(LOG_PREFIX + "{}: Start ", source.getRelativePath());

        // Set only while the file is being read; the finally block clears it on every exit from
        // the try, including cancel and failure.
        currentSource = source;
        try {
            CsvTrackReader logReader = new DiscardingCsvReader(context, source);
            LOG.info(LOG_PREFIX + "{}: Starting to count the entries...", source.getRelativePath());
            // A full first pass whose only use is counting data lines for the total points.
            logReader.readAll();

            // A cancel here returns before bit 19 is set, so the file is read from the start on
            // the next run.
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            LOG.info(LOG_PREFIX + "{}: Successfully. Total elements = {}",
                    source.getRelativePath(), logReader.getDataLineReadCount());
            source.getTotalPoints().set(logReader.getDataLineReadCount());

            geoReader = new SensorAggregator(context, source);
            LOG.info(LOG_PREFIX + "{}: Starting to read geo data...", source.getRelativePath());
            geoReader.load();

            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            // finish runs only after a load that was not cancelled.
            geoReader.finish();

        } catch (IOException e) {
            // On a read failure nothing is saved and bit 19 stays clear, so the file is retried on
            // the next run.
            LOG.error(e.getMessage(), e);
            return ScanStatus.FAILED;
        } finally {
            currentSource = null;
        }

        SourceDb sr = context.getSourceDb();
        // The bit and stats are saved before the parse time, so a file whose data was read is
        // marked even when the date update below is skipped.
        source.getZooms().setBit(19);
        sr.getTelemigerSourceDb().saveStats(source);

        source.getParseTime().setNow();
        sr.updateParseTime(source);

        // A period is only stored when a positive start sample exists. For first=1000 and
        // last=4000, the start is 1000 and the duration 3000.
        if (geoReader.getFirstTime() > 0L) {
            // The Period returned by getRawPeriod is changed here, then written by updateDateTime.
            Period period = source.getDateTime().getRawPeriod();
            period.getStart().set(geoReader.getFirstTime());
            period.getDuration().set(geoReader.getLastTime().longValue() - geoReader.getFirstTime().longValue());
            sr.updateDateTime(source);
        }

        LOG.info(LOG_PREFIX + "{}: The file has been read successfully. Total elements = {}",
                source.getRelativePath(), source.getTotalPoints().getZeroIfNull());

        geoReader = null;
        // Listeners are told of the import only after the stats, parse time and period have been
        // saved.
        context.notifySourceImported(source);

        return ScanStatus.SUCCESS;
    }
}
