/*
 * Serves image-source frames and metadata by id: each request finds the source in the project
 * tree, decodes its file with ImageIO, and keeps the last few decoded images so repeated requests
 * skip the disk. Frames come back as new ARGB images stretched to the requested size without
 * keeping the aspect ratio. Every public method is synchronized, so the cache map is touched only
 * under the instance lock, and dispose empties it.
 */
package com.dradara.project.media;

import com.dradara.project.Project;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.ProjectItem;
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

/**
 * Загружает изображения источников, кэширует последние декодированные
 * и масштабирует их до запрошенного размера кадра.
 */
public final class ImageFrameCache implements IImageFrameSource {

    private static final int CACHE_SIZE = 4;

    private final Project project;

    /**
     * Access order plus removeEldestEntry gives least-recently-used eviction: with ids 1 to 4
     * cached, a read of 1 followed by a put of 5 drops 2.
     */
    private final Map<Long, BufferedImage> cache = new LinkedHashMap<>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, BufferedImage> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    public ImageFrameCache(Project project) {
        this.project = project;
    }

    public synchronized BufferedImage getFrame(long imageSourceId, int width, int height) {
        // A non-positive size returns null before any lookup or decoding takes place.
        if (width <= 0 || height <= 0) {
            return null;
        }
        var src = findSource(imageSourceId);
        if (null == src) {
            return null;
        }
        BufferedImage loaded = loadImage(src);
        if (null == loaded) {
            return null;
        }
        return scaleImage(loaded, width, height);
    }

    public synchronized ImageSourceMeta getMeta(long imageSourceId) {
        var src = findSource(imageSourceId);
        if (null == src) {
            return null;
        }
        BufferedImage loaded = loadImage(src);
        if (null == loaded) {
            // A known image source whose file cannot be decoded yields meta with null size and
            // extension; null itself means the id is not an image source.
            return new ImageSourceMeta(null, null);
        }
        Size size = new Size(loaded.getWidth(), loaded.getHeight());
        String ext = ((FileSource) src).getExtension();
        return new ImageSourceMeta(size, ext);
    }

    @Override
    public synchronized void dispose() {
        cache.clear();
    }

    private ImageSource2 findSource(long imageSourceId) {
        // A null project, an unknown id or a node of another kind all give null.
        SourceNode root = project == null ? null : ((FolderSource) project.getRoot()).findById(imageSourceId);
        if (root instanceof ImageSource2 sourceNode) {
            return sourceNode;
        }
        return null;
    }

    private BufferedImage loadImage(ImageSource2 src) {
        // Entries are keyed by the source item id, so a file changed on disk keeps serving the
        // cached image until it is evicted or dispose runs.
        long key = ((ProjectItem) src).getId();
        BufferedImage img = cache.get(key);
        if (img != null) {
            return img;
        }
        File file = src.getPath().toFile();
        // A missing file, an I/O error and an unsupported format (ImageIO.read returns null) all
        // give null and are not cached, so later calls retry.
        if (!file.exists()) {
            return null;
        }
        try {
            img = ImageIO.read(file);
        } catch (IOException ex) {
            return null;
        }
        if (img == null) {
            return null;
        }
        cache.put(key, img);
        return img;
    }

    private static BufferedImage scaleImage(BufferedImage source, int maxWidth, int maxHeight) {
        // The target is exactly maxWidth by maxHeight, so a 4000x3000 image drawn into 200x200 is
        // squashed; bilinear interpolation is used and the graphics context is released in
        // finally.
        BufferedImage scaled = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source, 0, 0, maxWidth, maxHeight, null);
        } finally {
            g.dispose();
        }
        return scaled;
    }
}
