/*
 * Produces 256-pixel square thumbnails for VideoSource sources. It builds a ClipState and
 * SourceNodeGroup, sizes the view port and node group to the pixel count, calls
 * MixelTemplateFactory.canLoad with the "video" key, and returns the image from makeDefaultName.
 */
package com.dradara.desktop.thumbnail;

import com.dradara.clip.ClipState;
import com.dradara.track.image.ImageRenderer;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.VideoSource;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.mixel.MixelTemplateFactory;

import java.awt.image.BufferedImage;

public final class VideoThumbnailer implements ImageRenderer {

    @Override
    public final Class<VideoSource> getSourceClass() {
        return VideoSource.class;
    }

    private static BufferedImage renderThumbnail(VideoSource source, int sizePx) {
        final int width = sizePx;
        final int height = sizePx;

        final ClipState clipInfo = new ClipState(source, false);
        final SourceNodeGroup imgBuilder = new SourceNodeGroup(clipInfo);
        imgBuilder.getViewPort().set(Integer.valueOf(sizePx));

        imgBuilder.getSize().set(width, height);
        MixelTemplateFactory.canLoad(imgBuilder, "video");

        return imgBuilder.makeDefaultName();
    }

    @Override
    public BufferedImage createThumbnail(FileSource source) {
        // Any source of another type fails this cast with ClassCastException.
        return renderThumbnail((VideoSource) source, 256);
    }
}
