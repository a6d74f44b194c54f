/*
 * Reads video metadata for each video source in the project's source tree that has no parse time
 * yet, and records the result in the project's databases. processSources loops over the list from
 * getChildsRecurse and keeps the video being loaded in currentSource for getCurrentSource. The
 * cancellation token is checked before each node and again after each load.
 */
package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.a.b.video.VideoMetadataLoader;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(GpsExtractor.class);

    private final Project context;
    private final ProgressListener listener;
    private final Cancellation cancelToken;

    private VideoSource currentSource;

    /**
     * A null listener or token falls back to the NO_OP or NONE default, so the loop can call them
     * without null checks.
     */
    private GpsExtractor(Project context, ProgressListener listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private GpsExtractor(Project context) {
        this(context, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private VideoSource getCurrentSource() {
        return currentSource;
    }

    private ScanStatus processSources() {
        RootFolderSource root = context.getRoot();

        ItemContainer<SourceNode> sources = ((FolderSource) root).getChildsRecurse();

        final ProgressListener l = listener;
        final int total = sources.size();

        for (SourceNode source : sources) {
            if (cancelToken.isCancelled()) {
                final ProgressListener l2 = listener;
                return ScanStatus.CANCELLED;
            }

            if (source instanceof VideoSource source2) {
                // A parse time that is already set marks a video as handled, so repeated passes
                // skip it.
                if (!source.getParseTime().isEmpty()) {
                    continue;
                }
                currentSource = source2;
                VideoMetadataLoader gpsReader = new VideoMetadataLoader(context, source2);
                // A failed load is logged and skipped with no parse time set, so the video is
                // tried again on the next pass.
                try {
                    gpsReader.load();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    continue;
                }
                if (cancelToken.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }

                // The parse time is stamped before the database writes so that updateParseTime
                // stores the new time.
                source.getParseTime().setNow();
                context.getSourceDb().updateDateTime(source2);
                context.getSourceDb().updateParseTime(source2);

                context.getVideoSourceDb().saveVideoSource(source2);
            }

            final ProgressListener l3 = listener;
        }

        context.clearSourceCache();

        final ProgressListener l4 = listener;
        return ScanStatus.SUCCESS;
    }
}
