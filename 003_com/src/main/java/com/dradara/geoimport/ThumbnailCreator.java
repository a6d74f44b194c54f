/*
 * Walks the project's source tree depth-first and makes a PNG thumbnail for each file source
 * flagged as existing, then stores it in the project's thumbnail database. run resets the counters
 * from the root's file-source count, and processFolder hands each file to processSource, which
 * holds a lock around createThumbnail. A stored thumbnail whose unfinished flag is false is left
 * alone. Otherwise the registered renderers draw the image, and whether they still accept the
 * source is saved as that flag. The token is checked before each child, so a cancel stops the walk
 * between files.
 */
package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.a.b.imageio.ImageCodec;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.model.ThumbnailModel;
import com.dradara.track.image.RendererRegistry;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailCreator {
    private static final Logger LOG = LoggerFactory.getLogger(ThumbnailCreator.class);
    private static final String LOG_PREFIX = "Thumbnail creator. ";
    public static final int THUMBNAIL_SIZE = 256;

    private final Project context;
    private final ProgressListener listener;
    private final Cancellation cancelToken;

    /**
     * Serialises processSource so that currentSource and processedCount are changed by one call at
     * a time.
     */
    private final Object lock = new Object();
    private FileSource currentSource;
    private int sourceTotal;
    private int processedCount;

    private ThumbnailCreator(Project context, ProgressListener listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private ThumbnailCreator(Project context) {
        this(context, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private FileSource getCurrentSource() {
        return currentSource;
    }

    private int getProcessedCount() {
        return processedCount;
    }

    private int getSourceTotal() {
        return sourceTotal;
    }

    private ScanStatus run() {
        RootFolderSource root = context.getRoot();

        sourceTotal = root.getFileSourceCount();
        processedCount = 0;

        final ProgressListener l = listener;
        final int total = sourceTotal;
        LOG.info(LOG_PREFIX + "Start: {}, source total: {}", root.getPath(), sourceTotal);

        ScanStatus result = processFolder((FolderSource) root);
        LOG.info(LOG_PREFIX + "Completed: {}", root.getPath());
        return result;
    }

    private ScanStatus processFolder(FolderSource folder) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        for (SourceNode s : folder.getChilds()) {
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }
            if (s instanceof FileSource entry) {
                processSource(entry);
            } else if (s instanceof FolderSource sub) {
                processFolder(sub);
            }
        }
        // Checked again after the loop so that a cancel during the last child is still reported.
        return cancelToken.isCancelled() ? ScanStatus.CANCELLED : ScanStatus.SUCCESS;
    }

    private void processSource(FileSource image) {
        synchronized (lock) {
            // Files flagged missing by the project scanner's existence check are skipped without
            // being counted.
            if (!image.getPathExists().get()) {
                return;
            }
            createThumbnail(image);
        }
    }

    private void createThumbnail(FileSource image) {
        currentSource = image;
        // Counted before the finished check, so thumbnails that are already finished still advance
        // the count.
        processedCount++;
        final ProgressListener l = listener;
        final int current = processedCount;

        ThumbnailModel thumb = context.getThumbnailDb().getThumbnailByEntity(image);
        if (thumb == null) {
            thumb = new ThumbnailModel(image);
        } else {
            if (thumb.getUnfinishedAttr().isFalse()) {
                return;
            }
        }

        RendererRegistry listenerHub = context.getThumbnailRenderers();
        BufferedImage awtImage = listenerHub.render(image);
        // accepts is read after rendering and saved as the unfinished flag, so a source the
        // renderers still accept is rendered again on the next run.
        boolean unfinished = listenerHub.accepts(image);
        thumb.getUnfinishedAttr().set(unfinished);
        byte[] imageData = awtImage != null ? ImageCodec.encodePng(awtImage) : null;

        // When rendering gives no image nothing is saved: a new thumbnail is not stored, and a
        // stored one keeps its old data.
        if (imageData != null) {
            thumb.getImageDataAttr().set(imageData);
            context.getThumbnailDb().saveThumbnail(thumb);
        }

        LOG.info(LOG_PREFIX + "Creating finish for {}: bytes={}, unfinished={}",
                image.getPath(),
                imageData == null ? "null" : imageData.length,
                thumb.getUnfinishedAttr().get());
    }

    private void visitSource(FileSource source) {
        processSource(source);
    }

    private void visitFolder(FolderSource folder) {
        processFolder(folder);
    }

    private Project getContext() {
        return context;
    }

}
