/*
 * Encodes the scene as a QuickTime movie that keeps an alpha channel, plugging into the base
 * class's export loop. The loop asks this class for the container name, lets it set the video
 * codec, and passes every rendered frame through prepareFrame before encoding.
 */
package com.dradara.desktop.export;

import com.dradara.layer.Mixel;
import com.dradara.desktop.dialogs.ExportDialogs;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.bytedeco.javacv.FFmpegFrameRecorder;

public final class MovExporter extends VideoExporter {
    
    public MovExporter(Mixel scene, File outputFile, ExportDialogs.ExportJob exportOptions,
                       double frameRate, long startMs, long endMs, BooleanSupplier cancelCheck) {
        super(scene, outputFile, exportOptions, frameRate, startMs, endMs, cancelCheck);
    }
    
    @Override
    protected final String formatName() {
        return "mov";
    }
    
    @Override
    protected final void configureRecorder(FFmpegFrameRecorder recorder) {
        // QuickTime Animation (qtrle) with an alpha-carrying pixel format
        recorder.setVideoCodec(55);
        recorder.setPixelFormat(25);
        recorder.setVideoBitrate(0);
    }
    
    // moves the alpha byte from the top to the bottom of each pixel (ARGB -> RGBA)
    @Override
    protected final BufferedImage prepareFrame(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage dst = new BufferedImage(w, h, image.getType());
        // The image must be backed by a DataBufferInt, or this cast throws ClassCastException; dst
        // takes the same type so its buffer has the same layout and length.
        int[] srcPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] dstPixels = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < srcPixels.length; i++) {
            int pixel = srcPixels[i];
            int a = (pixel >> 24) & 0xFF;
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            // For example 0x80FF2010 splits into a=0x80, r=0xFF, g=0x20, b=0x10 and is rebuilt as
            // 0xFF201080.
            dstPixels[i] = (r << 24) | (g << 16) | (b << 8) | a;
        }
        return dst;
    }
}
