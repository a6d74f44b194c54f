package com.dradara.geoimport;

import com.dradara.desktop.project.image.ImageFileLoader;
import com.dradara.project.Project;
import com.dradara.project.model.BaseSource;
import com.dradara.project.model.ImageItem;
import com.dradara.project.model.SourceList;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Первичная загрузка изображений из источников проекта
 */
public class BulkGeoImporter {
    private static final Logger LOG = LoggerFactory.getLogger(BulkGeoImporter.class);

    private final Project archive;
    private final ImportOptions options;
    private final Cancellation cancellation;

    private ImageItem track;

    private BulkGeoImporter(Project archive, ImportOptions options, Cancellation cancellation) {
        this.archive = archive;
        this.options = options == null ? ImportOptions.DEFAULT : options;
        this.cancellation = cancellation == null ? Cancellation.NONE : cancellation;
    }

    private BulkGeoImporter(Project archive) {
        this(archive, ImportOptions.DEFAULT, Cancellation.NONE);
    }

    private ImageItem getTrack() {
        return track;
    }

    private int processTracks() {
        // Only the direct source list of the root folder is scanned, not nested folders.
        SourceList<BaseSource> list = archive.getRootFolder().getSourceList();
        list.size();

        for (BaseSource source : list) {
            if (cancellation.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            if (source instanceof ImageItem) {
                // A non-empty time marks an image as loaded before, so it is skipped; the time is
                // set only after the size was read.
                if (!source.getTime().isEmpty())
                    continue;
                ImageItem track = (ImageItem) source;
                this.track = track;
                ImageFileLoader loader = new ImageFileLoader(archive, track);
                try {
                    loader.readSize();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    // An image whose size cannot be read is skipped without setting its time, so
                    // it is tried again on the next run.
                    continue;
                }

                if (cancellation.isCancelled()) {
                    return ScanStatus.CANCELLED;
                }

                source.getTime().setNow();
                // The image is added and updated in the project store and then also added to the
                // project config.
                archive.getProjectStore().addImage(track);
                archive.getProjectStore().updateImage(track);

                archive.getProjectConfig().addImage(track);
            }
        }

        // The item cache is cleared only when the loop finishes; a cancelled run returns before
        // this line.
        archive.clearItemCache();
        return ScanStatus.SUCCESS;
    }
}
