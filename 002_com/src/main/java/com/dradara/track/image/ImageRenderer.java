/*
 * Contract for producing a thumbnail from one FileSource subtype; renderability defaults to false.
 */
package com.dradara.track.image;

import com.dradara.sensor.FileSource;

import java.awt.image.BufferedImage;

public interface ImageRenderer<T extends FileSource> {

    Class<T> getSourceClass();

    default boolean isRenderable(T source) {
        return false;
    }

    BufferedImage createThumbnail(T source);
}
