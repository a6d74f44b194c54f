package com.dradara.a.b.preview;

import com.dradara.sensor.FileSource;

import java.awt.image.BufferedImage;

/**
 * Provides a preview image for one specific {@link FileSource} subclass.
 *
 * @param <S> the entry type this provider renders previews for
 */
public interface PreviewProvider<S extends FileSource> {

    /**
     * Returns the {@link FileSource} subclass this provider handles.
     *
     * @return the supported entry class
     */
    Class<S> getMediaClass();

    /**
     * Renders a preview image.
     *
     * @return the preview image
     */
    BufferedImage renderPreview();

    /**
     * Whether the consumer may cache the output of {@link #renderPreview}.
     * Defaults to {@code false}.
     */
    default boolean isCacheable() {
        // Returning false makes every provider's output uncached unless the provider overrides
        // this method.
        return false;
    }
}
