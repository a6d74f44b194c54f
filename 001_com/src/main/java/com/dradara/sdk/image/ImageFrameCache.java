package com.dradara.sdk.image;

import com.dradara.sdk.db.DataCacheStorage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

/**
 * LRU-кэш кадров изображений и видео по источнику, номеру кадра и размеру.
 */
public class ImageFrameCache {

    private final DataCacheStorage frames;

    public ImageFrameCache(int capacity) {
        this.frames = new DataCacheStorage(capacity);
    }

    /** Кадр из кэша, иначе из {@code loader}; {@code null} не кэшируется. */
    public synchronized BufferedImage getOrLoad(long sourceId, int frameIndex, int width, int height,
                                                Supplier<BufferedImage> loader) {
        // The key includes the size, so the same frame at different sizes is cached separately.
        // For example, "7:12:640x360".
        String key = sourceId + ":" + frameIndex + ":" + width + "x" + height;
        BufferedImage image = (BufferedImage) frames.get(key);
        if (image == null) {
            // The loader runs inside the lock, so concurrent callers wait for it rather than
            // loading the same frame twice.
            image = loader.get();
            if (image != null)
                frames.put(key, image);
        }
        return image;
    }
}
