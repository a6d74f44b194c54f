package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.project.model.BaseSource;
import com.dradara.app.core.source.FolderSource;
import com.dradara.project.model.RootFolder;
import com.dradara.project.model.SourceList;
import com.dradara.project.model.VideoItem;
import com.dradara.app.core.video.GpsReader;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(GpsExtractor.class);

    private final Project context;
    private final ImportOptions listener;
    private final Cancellation cancelToken;

    private VideoItem currentSource;

    private GpsExtractor(Project context, ImportOptions listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ImportOptions.DEFAULT;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private GpsExtractor(Project context) {
        this(context, ImportOptions.DEFAULT, Cancellation.NONE);
    }

    private VideoItem getCurrentSource() {
        return currentSource;
    }

    private ScanStatus processSources() {
        RootFolder root = context.getRootFolder();

        // Iterates a flat list of every source, so no recursion is needed here, unlike the other
        // passes.
        SourceList<BaseSource> sources = ((FolderSource) root).getAllSources();

        final ImportOptions l = listener;
        final int total = sources.size();

        for (BaseSource source : sources) {
            if (cancelToken.isCancelled()) {
                final ImportOptions l2 = listener;
                return ScanStatus.CANCELLED;
            }

            if (source instanceof VideoItem source2) {
                // A video that already has a parse time is skipped. The time is only set after a
                // successful load, so failed reads are retried on the next run.
                if (!source.getTime().isEmpty()) {
                    continue;
                }
                currentSource = source2;
                GpsReader gpsReader = new GpsReader(context, source2);
                try {
                    gpsReader.load();
                } catch (IOException e) {
                    // The failure is logged and that video skipped; the pass still ends with
                    // SUCCESS.
                    LOG.error(e.getMessage(), e);
                    continue;
                }
                // After a cancel, the loaded data is not persisted, and the time stays empty so
                // the video is retried later.
                if (cancelToken.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }

                source.getTime().setNow();
                context.getProjectStore().updatePlayback(source2);
                context.getProjectStore().updateParseTime(source2);

                context.getProjectInfo().refresh(source2);
            }

            final ImportOptions l3 = listener;
        }

        // Runs only when the loop finished without a cancel.
        context.clearItemCache();

        final ImportOptions l4 = listener;
        return ScanStatus.SUCCESS;
    }
}
