/*
 * Produces a PNG thumbnail at most 240 by 135 for a successful render and caches it in the
 * project's render log database, keyed by render id. A cached preview is reused unless alpha was
 * requested and the cached image shows no transparency. Otherwise the render output file is
 * decoded, through ImageIO for PNG or as the first frame through FFmpeg, then scaled down, stored
 * and returned. Failures while building the preview return null after a warning.
 */
package com.dradara.preview;

import com.dradara.project.Project;
import com.dradara.sensor.db.RenderLogDb;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreviewCache {

    private static final Logger LOG = LoggerFactory.getLogger(PreviewCache.class);

    public static final int WIDTH_LIMIT = 240;
    public static final int HEIGHT_LIMIT = 135;

    private PreviewCache() {}

    public static byte[] renderPreview(Project project, PreviewRequest req) {
        // Only a request with SUCCESS status gets a preview.
        if (req == null || req.getStatus() != PreviewRequest.RenderStatus.SUCCESS) {
            return null;
        }

        RenderLogDb renderDb = project.getRenderLogDb();
        if (renderDb == null) {
            return null;
        }

        byte[] cached = renderDb.loadPreview(req.getRenderId());
        // If alpha is requested and the cached PNG is fully opaque, the check fails and the
        // preview is rebuilt from the file, overwriting the cache.
        if (cached != null && cached.length > 0 && (!req.isAlphaRequested() || hasTransparency(cached))) {
            return cached;
        }

        File out = req.getFilePath() == null ? null : new File(req.getFilePath());
        if (out == null || !out.isFile()) {
            return null;
        }

        try {
            BufferedImage img = readImage(out, req.getFormat(), req.isAlphaRequested());
            if (img == null) {
                return null;
            }

            img = scaleToFit(img);

            byte[] png;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                ImageIO.write(img, "png", os);
                png = os.toByteArray();
            }

            renderDb.savePreview(req.getRenderId(), png);
            return png;
        } catch (Throwable t) {
            LOG.warn("RenderPreviewCache: cannot build preview for renderId={}: {}", req.getRenderId(), t.toString());
            return null;
        }
    }

    private static BufferedImage readImage(File out, String format, boolean alpha) throws Exception {
        // PNG is chosen from the format or from a .png file name ending, compared without case.
        // Everything else is decoded with FFmpeg.
        boolean png = "png".equalsIgnoreCase(format)
                || out.getName().toLowerCase().endsWith(".png");

        if (png) {
            return ImageIO.read(out);
        }

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            if (alpha) {
                // request a pixel format with an alpha channel
                grabber.setPixelFormat(27);
            }
            grabber.start();

            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                // Only the first image frame is used.
                Frame frame = grabber.grabImage();
                if (frame == null) {
                    return null;
                }

                BufferedImage src = converter.convert(frame);
                if (src == null) {
                    return null;
                }

                // The frame is drawn into a new ARGB image of the same size, so the result no
                // longer depends on the converter, which is closed on return.
                BufferedImage copy = new BufferedImage(
                        src.getWidth(),
                        src.getHeight(),
                        BufferedImage.TYPE_INT_ARGB
                );
                Graphics2D g = copy.createGraphics();
                g.drawImage(src, 0, 0, null);
                g.dispose();
                return copy;
            } finally {
                // stop runs in finally, even when no frame was read.
                grabber.stop();
            }
        }
    }

    private static boolean hasTransparency(byte[] png) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            if (img == null || !img.getColorModel().hasAlpha()) {
                return false;
            }

            int w = img.getWidth();
            int h = img.getHeight();
            // Samples a grid of about 32 points along the shorter side. A 240x135 image uses step
            // 4, checking every fourth pixel in both directions. Images under 64 pixels on the
            // shorter side get step 1.
            int step = Math.max(1, Math.min(w, h) / 32);

            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    int a = (img.getRGB(x, y) >>> 24) & 0xFF;
                    if (a < 0xFF) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            // A decode error counts as transparent, so the cached bytes are returned as they are.
            return true;
        }
    }

    private static BufferedImage scaleToFit(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) {
            return src;
        }

        // Taking the smaller ratio keeps the aspect ratio while fitting both limits. For example,
        // 1920x1080 gives 0.125 and a 240x135 result, while 1000x1000 gives 0.135 and 135x135.
        double ratio = Math.min((double) WIDTH_LIMIT / (double) w,
                (double) HEIGHT_LIMIT / (double) h);

        // Images already within the limits are returned unchanged and never enlarged.
        if (ratio >= 1.0) {
            return src;
        }

        // The rounded size is clamped to at least 1, so a very thin image keeps one pixel in its
        // short dimension.
        int tw = Math.max(1, (int) Math.round(w * ratio));
        int th = Math.max(1, (int) Math.round(h * ratio));

        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        return dst;
    }
}
