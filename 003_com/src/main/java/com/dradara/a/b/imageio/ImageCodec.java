package com.dradara.a.b.imageio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static PNG helpers that return null instead of throwing on null input or an I/O failure.
 */
public class ImageCodec {

    protected static final Logger LOG = LoggerFactory.getLogger(ImageCodec.class);

    /**
     * Encode an image to PNG bytes.
     *
     * @param image buffered image
     * @return PNG bytes
     */
    public static byte[] encodePng(BufferedImage image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // If no PNG writer accepts the image, write returns false and this method returns the
            // bytes written so far, possibly none.
            ImageIO.write(image, "png", stream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            e.printStackTrace();
            return null;
        }
        // The in-memory stream never needs closing.
        return stream.toByteArray();
    }

    /**
     * Decode PNG bytes to an image.
     *
     * @param bytes PNG bytes
     * @return buffered image
     */
    private static BufferedImage decodePng(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // ImageIO.read returns null when no reader recognises the bytes, so null means either
            // unreadable data or an I/O error.
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            e.printStackTrace();
            return null;
        }
    }
}
