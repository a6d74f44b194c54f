package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.sensor.csv.CsvLogReader;
import com.dradara.sensor.csv.DiscardingCsvReader;
import com.dradara.sensor.csv.SensorAggregator;
import com.dradara.project.model.BaseSource;
import com.dradara.app.core.source.FolderSource;
import com.dradara.project.model.TelemigerSource;
import com.dradara.sensor.db.SourceRepository;

import java.io.IOException;

import org.cydebex.core.state.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmgFileReader {
    private static final Logger LOG = LoggerFactory.getLogger(TmgFileReader.class);
    private static final String LOG_PREFIX = "TMGFile reader. ";

    private final Project context;
    private final ImportOptions listener;
    private final Cancellation cancelToken;

    private SensorAggregator geoReader;
    private TelemigerSource currentSource;

    private TmgFileReader(Project context, ImportOptions listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ImportOptions.DEFAULT;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private TmgFileReader(Project context) {
        this(context, ImportOptions.DEFAULT, Cancellation.NONE);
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
        final ImportOptions l = listener;
        ScanStatus result = processFolder((FolderSource) context.getRootFolder());
        final ImportOptions l2 = listener;
        return result;
    }

    private ScanStatus processFolder(FolderSource folder) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // Unlike the scanner, cancellation and failure from nested calls come back as a status.
        // Only CANCELLED stops the walk; FAILED files are passed over.
        for (BaseSource source : folder.getSources()) {
            ScanStatus status = ScanStatus.SUCCESS;

            if (source instanceof TelemigerSource tmg) {
                status = readTmgFile(tmg);
            } else if (source instanceof FolderSource sub) {
                status = processFolder(sub);
            }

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
        if (source.getFlags().isSet(19)) {
            LOG.info(LOG_PREFIX + "{}: The data is unchanged. Completed", source.getRelativePath());
            return ScanStatus.SUCCESS;
        }

        LOG.info(LOG_PREFIX + "{}: Start ", source.getRelativePath());

        // Cleared in the finally block, so it is only non-null while a read is in progress.
        currentSource = source;
        try {
            // The first pass only counts rows; a second reader then goes over the file again for
            // the geo samples.
            CsvLogReader logReader = new DiscardingCsvReader(context, source);
            LOG.info(LOG_PREFIX + "{}: Starting to count the entries...", source.getRelativePath());
            logReader.load();

            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            LOG.info(LOG_PREFIX + "{}: Successfully. Total elements = {}",
                    source.getRelativePath(), logReader.getRowCount());
            source.getElementCount().set(logReader.getRowCount());

            geoReader = new SensorAggregator(context, source);
            LOG.info(LOG_PREFIX + "{}: Starting to read geo data...", source.getRelativePath());
            geoReader.load();

            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            geoReader.getNextSample();

        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // On failure flag 19 stays unset, so the file is read again next run.
            return ScanStatus.FAILED;
        } finally {
            currentSource = null;
        }

        SourceRepository sr = context.getProjectStore();
        // Set only after both passes succeed. Flag, parse time and playback are saved as separate
        // store calls.
        source.getFlags().set(19);
        sr.getFileDao().update(source);

        source.getTime().setNow();
        sr.updateParseTime(source);

        // A period is only stored when a positive start sample exists. For prev=1000 and
        // curr=4000, the start is 1000 and the duration 3000.
        if (geoReader.getPrevSample() > 0L) {
            Period period = source.getStateHolder().getPeriod();
            period.getStart().set(geoReader.getPrevSample());
            period.getDuration().set(geoReader.getCurrSample().longValue() - geoReader.getPrevSample().longValue());
            sr.updatePlayback(source);
        }

        LOG.info(LOG_PREFIX + "{}: The file has been read successfully. Total elements = {}",
                source.getRelativePath(), source.getElementCount().getZeroIfNull());

        geoReader = null;
        context.notifySourceImported(source);

        return ScanStatus.SUCCESS;
    }
}
