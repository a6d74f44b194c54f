package com.dradara.render.preview;

import com.dradara.project.Project;
import com.dradara.preview.PreviewRequest;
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

/**
 * Renders a small cached <em>finished</em> frame for a {@link PreviewRequest}.
 * <p>
 * The frame is extracted from the rendered source file, downscaled to fit
 * {@link #PREVIEW_MAX_WIDTH}×{@link #PREVIEW_MAX_HEIGHT} preserving the
 * source aspect ratio, encoded as PNG and persisted via
 * {@link RenderLogDb#savePreview}.
 */
public final class PreviewCache {

	private static final Logger LOG = LoggerFactory.getLogger(PreviewCache.class);

	/** Target thumbnail width in pixels. */
	public static final int PREVIEW_MAX_WIDTH = 240;
	/** Target thumbnail height in pixels. */
	public static final int PREVIEW_MAX_HEIGHT = 135;

	private PreviewCache() {
	}


	/**
	 * Returns the cached PNG preview for the given render, or encodes a
	 * scaled-down one and stores it via {@link RenderLogDb#savePreview}.
	 */
	private static byte[] buildPreview(Project project, PreviewRequest render) {
		if (render == null || render.getStatus() != PreviewRequest.RenderStatus.SUCCESS) {
			return null;
		}
		RenderLogDb store = project.getRenderLogDb();
		if (store == null) {
			return null;
		}

		// use already-generated preview, if any
		byte[] cached = store.loadPreview(render.getRenderId());
		// An empty byte array counts as no cached preview.
		if (cached != null && cached.length > 0) {
			// for transparent renders, an opaque cached PNG is rebuilt
			if (!render.isAlphaRequested() || hasTransparentPixels(cached)) {
				return cached;
			}
		}

		File outputFile = render.getFilePath() == null ? null : new File(render.getFilePath());
		if (outputFile == null || !outputFile.isFile()) {
			return null;
		}

		try {
			BufferedImage full = readFrame(outputFile, render.getFormat(), render.isAlphaRequested());
			if (full == null) {
				return null;
			}
			BufferedImage scaled = scaleDown(full);
			byte[] png;
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(scaled, "png", baos);
				png = baos.toByteArray();
			}
			store.savePreview(render.getRenderId(), png);
			return png;
		} catch (Throwable e) {
			LOG.warn("RenderPreviewCache: cannot build preview for renderId={}: {}",
					render.getRenderId(), e.toString());
			return null;
		}
	}

	/** Loads the first frame of {@code file} as a {@link BufferedImage}. */
	private static BufferedImage readFrame(File file, String format, boolean transparentRequested)
			throws Exception {
		String fmt = file.getName().toLowerCase();
		// Either the declared format or the file extension picks the ImageIO path; anything else
		// is decoded by FFmpeg.
		if ("png".equalsIgnoreCase(format) || fmt.endsWith(".png")) {
			// Single-frame PNG opens directly via ImageIO.
			return ImageIO.read(file);
		}

		// Anything else goes through FFmpegFrameGrabber.
		try (var grabber = new FFmpegFrameGrabber(file)) {
			if (transparentRequested) {
				// request an alpha-preserving pixel format
				grabber.setPixelFormat(27);
			}
			grabber.start();
			try {
				try (var conv = new Java2DFrameConverter()) {
					Frame frame = grabber.grabImage();
					if (frame == null) return null;
					BufferedImage bi = conv.convert(frame);
					if (bi == null) return null;

					// preserve alpha; converter output type varies
					BufferedImage argb = new BufferedImage(bi.getWidth(), bi.getHeight(),
							BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = argb.createGraphics();
					g2.drawImage(bi, 0, 0, null);
					g2.dispose();
					return argb;
				}
			} finally {
				// stop runs even when no frame is grabbed; try-with-resources then closes the
				// grabber.
				grabber.stop();
			}
		}
	}

	/** Detects whether decoded pixels contain any alpha &lt; 255 (transparent layers). */
	private static boolean hasTransparentPixels(byte[] pngBytes) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(pngBytes));
			if (img == null || !img.getColorModel().hasAlpha()) {
				return false;
			}
			int w = img.getWidth();
			int h = img.getHeight();
			// Samples about a 32-step grid over the shorter side; on a 1920×1080 image step is 33,
			// so isolated transparent pixels between samples can be missed.
			int step = Math.max(1, Math.min(w, h) / 32);
			for (int y = 0; y < h; y += step) {
				for (int x = 0; x < w; x += step) {
					if (((img.getRGB(x, y) >>> 24) & 0xFF) < 0xFF) {
						return true;
					}
				}
			}
			return false;
		} catch (Throwable e) {
			// If we cannot inspect, assume transparent.
			return true;
		}
	}

	private static BufferedImage scaleDown(BufferedImage src) {
		int sw = src.getWidth();
		int sh = src.getHeight();
		if (sw <= 0 || sh <= 0) return src;

		// The smaller ratio fits both limits. Example: 1920×1080 gives min(0.125, 0.125) = 0.125,
		// so 240×135; 1000×1000 gives 0.135, so 135×135.
		double scale = Math.min((double) PREVIEW_MAX_WIDTH / sw,
				(double) PREVIEW_MAX_HEIGHT / sh);
		// Never scale up.
		if (scale >= 1.0) return src;

		// The Math.max calls keep extreme aspect ratios from rounding a side to 0 pixels, which
		// BufferedImage rejects.
		int tw = Math.max(1, (int) Math.round(sw * scale));
		int th = Math.max(1, (int) Math.round(sh * scale));
		BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = dst.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(src, 0, 0, tw, th, null);
		g2.dispose();
		return dst;
	}

}
