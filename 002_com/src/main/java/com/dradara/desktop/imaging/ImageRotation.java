/*
 * Rotates a BufferedImage about its centre by an angle given in degrees, either onto a canvas
 * enlarged to hold the whole rotated image or through a bilinear AffineTransformOp.
 */
package com.dradara.desktop.imaging;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public final class ImageRotation {

    private static BufferedImage rotateExpanded(BufferedImage src, double angleDeg) {
        double angleRad = Math.toRadians(angleDeg);
        double sin = Math.abs(Math.sin(angleRad)), cos = Math.abs(Math.cos(angleRad));
        int w = src.getWidth();
        int h = src.getHeight();
        // A rotated w by h box is w*|cos|+h*|sin| wide, so a 100x100 image at 45 degrees needs
        // floor(141.42) = 141 pixels, and a 100x50 image at 90 degrees becomes 50x100.
        int newWidth = (int) Math.floor(w * cos + h * sin);
        int newHeight = (int) Math.floor(h * cos + w * sin);

        int cX = w / 2, cY = h / 2;

        BufferedImage dst;
        dst = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = dst.createGraphics();
        AffineTransform at = new AffineTransform();
        // The rotation is applied to drawn points before this shift, which moves the source centre
        // onto the centre of the larger canvas.
        at.translate((newWidth - w) / 2, (newHeight - h) / 2);
        at.rotate(angleRad, cX, cY);

        graphics.setTransform(at);

        graphics.drawImage(src, 0, 0, null);
        graphics.dispose();

        return dst;
    }

    private static BufferedImage rotateCentered(BufferedImage src, double angleDeg) {
        double angleRad = Math.toRadians(angleDeg);
        int cX = src.getWidth() / 2;
        int cY = src.getHeight() / 2;

        AffineTransform at = java.awt.geom.AffineTransform.getRotateInstance(angleRad, cX, cY);
        AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);

        // With a null destination, filter creates the result image itself.
        BufferedImage result = op.filter(src, null);

        return result;
    }

}
