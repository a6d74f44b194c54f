/*
 * Encodes the scene as an H.264 MP4 through the base class's export loop. It supplies the
 * container name, encoder settings from the chosen video preset, a conversion of each frame to
 * 3-byte BGR, and an optional callback run at the top of every frame step.
 */
package com.dradara.desktop.export;

import com.dradara.layer.Mixel;
import com.dradara.desktop.export2.VideoPreset;
import com.dradara.desktop.dialogs.ExportDialogs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.bytedeco.javacv.FFmpegFrameRecorder;

public final class Mp4Exporter extends VideoExporter {
    
    /**
     * Optional; when null, beforeFrame does nothing.
     */
    private final Runnable frameCallback;
    
    public Mp4Exporter(Mixel scene, File outputFile, ExportDialogs.ExportJob exportOptions,
                       double frameRate, long startMs, long endMs, BooleanSupplier cancelCheck,
                       Runnable frameCallback) {
        super(scene, outputFile, exportOptions, frameRate, startMs, endMs, cancelCheck);
        this.frameCallback = frameCallback;
    }
    
    @Override
    protected final String formatName() {
        return "mp4";
    }
    
    @Override
    protected final void configureRecorder(FFmpegFrameRecorder recorder) {
        VideoPreset preset = getVideoPreset();
        // H.264, yuv420p
        recorder.setVideoCodec(27);
        recorder.setPixelFormat(0);
        recorder.setVideoBitrate(0);
        // Gives one keyframe per second of output; the fraction of the rate is dropped, so 29.97
        // fps gives a GOP of 29 frames.
        int gop = (int) frameRate;
        recorder.setGopSize(gop);
        recorder.setOption("keyint_min", String.valueOf(gop));
        // A minimum interval equal to the GOP and a zero scene-change threshold stop x264 from
        // adding extra keyframes, so they fall at fixed intervals.
        recorder.setOption("sc_threshold", "0");
        recorder.setOption("tune", "stillimage");
        recorder.setVideoOption("crf", String.valueOf(preset.getCrf()));
        recorder.setVideoOption("preset", preset.getX264Preset());
    }
    
    @Override
    protected final BufferedImage prepareFrame(BufferedImage image) {
        // BGR images pass through uncopied. Anything else is drawn into a new, zero-filled BGR
        // image, so transparent pixels end up over black.
        if (image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            return image;
        }
        BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        bgr.getGraphics().drawImage(image, 0, 0, null);
        return bgr;
    }
    
    @Override
    protected final void beforeFrame() {
        // Runs before the base loop's cancel check, so it also fires on the step that ends the
        // export.
        if (frameCallback != null) {
            frameCallback.run();
        }
    }
}
