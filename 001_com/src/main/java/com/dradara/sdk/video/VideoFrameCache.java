package com.dradara.sdk.video;

import com.dradara.sdk.db.DataCacheStorage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

/**
 * LRU-кэш кадров видео по источнику, номеру кадра и размеру.
 */
public class VideoFrameCache {

    private final DataCacheStorage frames;

    public VideoFrameCache(int capacity) {
        this.frames = new DataCacheStorage(capacity);
    }

    /** Кадр из кэша, иначе из {@code loader}; {@code null} не кэшируется. */
    public synchronized BufferedImage getOrLoad(long videoId, int frameIndex, int width, int height,
                                                Supplier<BufferedImage> loader) {
        String key = videoId + ":" + frameIndex + ":" + width + "x" + height;
        BufferedImage image = (BufferedImage) frames.get(key);
        if (image == null) {
            image = loader.get();
            if (image != null)
                frames.put(key, image);
        }
        return image;
    }
}
