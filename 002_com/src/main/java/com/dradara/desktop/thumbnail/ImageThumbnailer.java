/*
 * Produces 256-pixel square thumbnails for ImageSource2 sources. It builds a ClipState and
 * SourceNodeGroup, sizes the view port and node group to the pixel count, calls
 * MixelTemplateFactory.canLoad with the "image" key, and returns the image from makeDefaultName.
 */
package com.dradara.desktop.thumbnail;

import com.dradara.clip.ClipState;
import com.dradara.track.image.ImageRenderer;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.ImageSource2;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.mixel.MixelTemplateFactory;

import java.awt.image.BufferedImage;

public final class ImageThumbnailer implements ImageRenderer {

    @Override
    public final Class<ImageSource2> getSourceClass(){
        return ImageSource2.class;
    }

    private static BufferedImage renderThumbnail(ImageSource2 source, int sizePx) {
        final int width = sizePx;
        final int height = sizePx;

        final ClipState clipInfo = new ClipState(source, false);
        final SourceNodeGroup imgBuilder = new SourceNodeGroup(clipInfo);
        imgBuilder.getViewPort().set(Integer.valueOf(sizePx));

        imgBuilder.getSize().set(width, height);
        MixelTemplateFactory.canLoad(imgBuilder, "image");

        return imgBuilder.makeDefaultName();
    }

    @Override
    public BufferedImage createThumbnail(FileSource source) {
        // Any source of another type fails this cast with ClassCastException.
        return renderThumbnail((ImageSource2) source, 256);
    }
}
