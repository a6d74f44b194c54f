/*
 * Immutable pair of an image's pixel size and its frame format string, as returned by a frame
 * source's getMeta for a timestamp.
 */
package com.dradara.sdk.image;

import org.cydebex.core.state.Size;

/**
 * Метаданные изображения.
 */
public final class ImageSourceMeta {

    private final Size imageSize;
    private final String format;

    public ImageSourceMeta(Size imageSize, String format) {
        this.imageSize = imageSize;
        this.format = format;
    }

    /**  Размер изображения в пикселях. */
    public Size getImageSize() {
        return imageSize;
    }

    /**  Тип кадра (формат) */
    public String getFormat() {
        return format;
    }
}
