/*
 * Reads metadata for each image source in the project tree that has no parse time yet, then stores
 * its date-time, parse time and image record. Sources come from a flattened recursive child list,
 * whose size becomes the progress total. An IOException on one image is logged and that image is
 * skipped without a parse time, so it is tried again on a later run. After the loop the project's
 * source cache is cleared.
 */
package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.project.media.ImageMetaReader;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.SourceNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaImportTask {

    private static final Logger LOG = LoggerFactory.getLogger(MediaImportTask.class);

    private final Project project;
    private final ProgressListener progress;
    private final Cancellation cancelToken;

    private ImageSource2 currentSource;

    public MediaImportTask(Project project, ProgressListener progress, Cancellation cancelToken) {
        this.project = project;
        this.progress = progress == null ? ProgressListener.NO_OP : progress;
        this.cancelToken = cancelToken == null ? Cancellation.NONE : cancelToken;
    }

    private MediaImportTask(Project project) {
        this(project, ProgressListener.NO_OP, Cancellation.NONE);
    }


    public ImageSource2 getSourceCurrent() {
        return currentSource;
    }

    public final ScanStatus run() {
        ItemContainer cnt = project.getRoot().getChildsRecurse();

        // The total counts every node in the flattened tree, whether it is an image or not.
        progress.setTotal(cnt.size());

        int cur = 0;
        // The raw container is cast so it can be iterated as SourceNode values.
        for (SourceNode src : ((ItemContainer<SourceNode>) cnt)) {
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            if (src instanceof ImageSource2 imgSrc) {
                // A non-empty parse time marks an image that is already imported. The parse time
                // is set below only after a successful read.
                if (!src.getParseTime().isEmpty()) {
                    continue;
                }
                this.currentSource = imgSrc;

                ImageMetaReader reader = new ImageMetaReader(project, imgSrc);
                try {
                    reader.readMetadata();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    continue;
                }

                // Checking again after the read means a cancel during it leaves the image without
                // a parse time.
                if (cancelToken.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }

                // The parse time is set in memory before the three database writes that persist it
                // and the read metadata.
                src.getParseTime().setNow();

                project.getSourceDb().updateDateTime(imgSrc);
                project.getSourceDb().updateParseTime(imgSrc);
                project.getImageSourceDb().save(imgSrc);
            }
            progress.setCurrent(++cur);
        }

        project.clearSourceCache();

        return ScanStatus.SUCCESS;
    }

}
