/*
 * Produces 256-pixel square thumbnail images for GPX sources. Rendering builds a ClipState and
 * SourceNodeGroup for the source and sets the view port and size to the pixel count. It then calls
 * MixelTemplateFactory.canLoad with the "gpx" key and returns the image from makeDefaultName.
 * Whether a source counts as renderable depends only on the main window's project task queue.
 */
package com.dradara.desktop.thumbnail;

import com.dradara.clip.ClipState;
import com.dradara.track.image.ImageRenderer;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.GpxSource;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.mixel.MixelTemplateFactory;

import java.awt.image.BufferedImage;

public final class GpxThumbnailer implements ImageRenderer {

    @Override
    public final Class<GpxSource> getSourceClass(){
        return GpxSource.class;
    }

    /**
     * There are tasks on the project task queue
     *
     * @return true - have tasks on the queue
     */
    private static boolean hasPendingTasks() {
        return MainWindow.getInstance().getProjectTaskQueueSize() > 0;
    }

    private static BufferedImage renderThumbnail(GpxSource source, int sizePx) {
        final int width = sizePx;
        final int height = sizePx;

        final ClipState clipInfo = new ClipState(source, false);
        final SourceNodeGroup imgBuilder = new SourceNodeGroup(clipInfo);
        imgBuilder.getViewPort().set(Integer.valueOf(sizePx));

        imgBuilder.getSize().set(width, height);
        MixelTemplateFactory.canLoad(imgBuilder, "gpx");

        return imgBuilder.makeDefaultName();
    }

    @Override
    public boolean isRenderable(FileSource source) {
        // Ignores the source and returns true only while at least one project task is queued.
        return hasPendingTasks();
    }

    @Override
    public BufferedImage createThumbnail(FileSource source) {
        // Any source that is not a GpxSource fails the cast with ClassCastException.
        return renderThumbnail((GpxSource) source, 256);
    }
}
