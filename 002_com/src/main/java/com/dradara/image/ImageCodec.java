/*
 * Converts between BufferedImage and PNG bytes in memory through ImageIO; both directions return
 * null for null input, or after logging when ImageIO throws an IOException.
 */
package com.dradara.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCodec {
  protected static final Logger LOG = LoggerFactory.getLogger(ImageCodec.class);

  public static byte[] toPng(BufferedImage image) {
    if (image == null) {
      return null;
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", baos);
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
      e.printStackTrace();
      return null;
    }
    return baos.toByteArray();
  }

  public static BufferedImage fromPng(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    try {
      // ImageIO.read returns null rather than throwing when no registered reader recognises the
      // bytes, so non-image data also yields null here.
      return ImageIO.read(bais);
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
      e.printStackTrace();
      return null;
    }
  }
}
