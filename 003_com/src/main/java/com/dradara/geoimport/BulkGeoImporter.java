/*
 * Walks the top-level children of the project root and, for each ImageSource2 with no parse time
 * yet, reads its size through ImageFileLoader and then records the parse time, the date-time and
 * the image row in the project's databases. Cancellation is polled before each source and again
 * after its read, and a stop seen after the read returns before that source is stamped. A failed
 * read is logged and skipped, which leaves that source unparsed for a later run.
 */
package com.dradara.geoimport;

import com.dradara.desktop.project.image.ImageFileLoader;
import com.dradara.project.Project;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.SourceList;
import com.dradara.sensor.SourceNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Первичная загрузка изображений из источников проекта
 */
public class BulkGeoImporter {
    private static final Logger LOG = LoggerFactory.getLogger(BulkGeoImporter.class);

    private final Project archive;
    private final ProgressListener options;
    private final Cancellation cancellation;

    /**
     * Set to each source just before it is loaded and not cleared afterwards, so after a run it
     * refers to the last source tried, including one whose read threw.
     */
    private ImageSource2 track;

    private BulkGeoImporter(Project archive, ProgressListener options, Cancellation cancellation) {
        this.archive = archive;
        this.options = options == null ? ProgressListener.NO_OP : options;
        this.cancellation = cancellation == null ? Cancellation.NONE : cancellation;
    }

    private BulkGeoImporter(Project archive) {
        this(archive, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private ImageSource2 getTrack() {
        return track;
    }

    private ScanStatus processTracks() {
        SourceList list = archive.getRoot().getChilds();
        list.size();

        for (SourceNode source : list) {
            if (cancellation.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            if (source instanceof ImageSource2) {
                // A non-empty parse time marks a source handled by an earlier run, so repeated
                // runs pass over it and carry on with the rest.
                if (!source.getParseTime().isEmpty())
                    continue;
                ImageSource2 track = (ImageSource2) source;
                this.track = track;
                ImageFileLoader loader = new ImageFileLoader(archive, track);
                try {
                    loader.readSize();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    continue;
                }

                if (cancellation.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }

                // Stamped only after a successful read, so a source whose read threw keeps an
                // empty parse time and is tried again on the next run.
                source.getParseTime().setNow();
                // The time and parse time are stored in the source table, then the image row.
                archive.getSourceDb().updateDateTime(track);
                archive.getSourceDb().updateParseTime(track);

                archive.getImageSourceDb().save(track);
            }
        }

        // Reached only when the loop completes; a cancelled run returns earlier and leaves the
        // cache as it was.
        archive.clearSourceCache();
        return ScanStatus.SUCCESS;
    }
}
