/*
 * Image source property that adds metadata lookups and a frame cache. Image size and format come
 * from the ImageFrameSourceRegistry, using the selected source id. Contexts load frames through
 * that registry and store them in this property's ImageFrameCache, which is created with size 8 by
 * default.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.SourceType;
import com.dradara.sdk.image.ImageFrameCache;
import com.dradara.sdk.image.ImageFrameSourceRegistry;
import com.dradara.sdk.image.ImageSourceMeta;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.Size;

public class ImageSourceProperty extends SourceProperty {

    public static final String NAME = "imageSource";

    private final ImageFrameCache frameCache;

    public ImageSourceProperty() {
        this(8);
    }

    public ImageSourceProperty(int cacheSize) {
        super(SourceType.IMAGE);
        frameCache = new ImageFrameCache(cacheSize);
    }

    @Override
    public String getName() {
        return ImageSourceProperty.NAME;
    }

    @Override
    public String getTitle() {
        return localized(ImageSourceProperty.NAME);
    }

    @Override
    public ImageSourceContext createContext() {
        return new ImageSourceContext();
    }

    public Size getImageSize() {
        ImageSourceMeta meta = findMeta();
        return meta == null ? null : meta.getImageSize();
    }

    public String getFormat() {
        ImageSourceMeta meta = findMeta();
        return meta == null ? null : meta.getFormat();
    }

    private ImageSourceMeta findMeta() {
        // Returns no metadata when no source is selected (id 0) or no registry has been
        // registered; getImageSize and getFormat then return null.
        long sourceId = getSourceId();
        if (sourceId == 0 || !ImageFrameSourceRegistry.isRegistered())
            return null;
        return ImageFrameSourceRegistry.get().getMeta(sourceId);
    }

    public class ImageSourceContext extends SourceContext {
        protected ImageSourceContext() {
            super();
        }

        public BufferedImage frameAt(long time, int width, int height) {
            // A context with no selected source returns no frame.
            if (sourceId == 0)
                return null;
            // The loader asks the registry for the frame at the requested width and height. It is
            // passed to the cache together with the source id, 0 and the size.
            return frameCache.getOrLoad(sourceId, 0, width, height,
                    () -> ImageFrameSourceRegistry.get().getFrame(sourceId, width, height));
        }
    }
}
