/*
 * Serves image clips as resized frames and size metadata, decoding each file at most once while it
 * stays in a small cache. getFrame and getMeta both resolve the id through findItem, then call
 * loadImage, which checks the cache before reading the file. getFrame also draws the result into a
 * new buffer of the requested size. The methods are synchronized because they share the
 * access-ordered cache, and a get on that cache reorders its entries.
 */
package com.dradara.desktop.project.image;

import com.dradara.project.Project;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.image.IImageFrameSource;
import com.dradara.sdk.image.ImageSourceMeta;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.cydebex.core.state.Size;

public final class CachedImageSource implements IImageFrameSource {
    /**
     * With access order on, a fifth distinct image evicts whichever of the four was read or stored
     * longest ago.
     */
    private static final int MAX_CACHED = 4;

    private final Project repository;

    // Access-ordered map that drops the least recently used image once full.
    private final Map<Long, BufferedImage> cache =
            new LinkedHashMap<Long, BufferedImage>(MAX_CACHED, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, BufferedImage> eldest) {
                    return size() > MAX_CACHED;
                }
            };

    private CachedImageSource(Project repository) {
        this.repository = repository;
    }

    @Override
    public synchronized BufferedImage getFrame(long clipId, int targetWidth, int targetHeight) {
        // Non-positive sizes are rejected here because the BufferedImage constructor in scale
        // throws on them.
        if (targetWidth <= 0 || targetHeight <= 0) return null;
        ImageSource2 image = findItem(clipId);
        if (image == null) return null;
        BufferedImage source = loadImage(image);
        if (source == null) return null;
        return scale(source, targetWidth, targetHeight);
    }

    @Override
    public synchronized ImageSourceMeta getMeta(long clipId) {
        ImageSource2 image = findItem(clipId);
        if (image == null) return null;
        BufferedImage source = loadImage(image);
        // A known clip whose file is missing or undecodable still yields a meta object with null
        // size and extension, while an unknown id yields null.
        if (source == null) return new ImageSourceMeta(null, null);
        Size size = new Size(source.getWidth(), source.getHeight());
        return new ImageSourceMeta(size, image.getExtension());
    }

    @Override
    public synchronized void dispose() {
        cache.clear();
    }

    private ImageSource2 findItem(long id) {
        SourceNode item = repository == null ? null : repository.getRoot().findById(id);
        return item instanceof ImageSource2 i ? i : null;
    }

    private BufferedImage loadImage(ImageSource2 image) {
        // Entries are keyed by clip id alone, so a file changed on disk is not reread while its
        // entry stays cached.
        long key = image.getId();
        BufferedImage cached = cache.get(key);
        if (cached != null) return cached;

        File file = image.getPath().toFile();
        if (!file.exists()) return null;
        BufferedImage loaded;
        try {
            loaded = ImageIO.read(file);
        } catch (IOException e) {
            return null;
        }
        // ImageIO.read returns null when no registered reader accepts the format; that case is
        // treated like a read failure and nothing is cached.
        if (loaded == null) return null;
        cache.put(key, loaded);
        return loaded;
    }

    private static BufferedImage scale(BufferedImage src, int w, int h) {
        // The output is always exactly w by h in ARGB and the source is stretched to fill it, so a
        // 400x200 source scaled to 100x100 loses its aspect ratio.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return out;
    }
}
