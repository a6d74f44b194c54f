/*
 * Renders a scene frame by frame and writes it, with optional mixed audio, to a video file through
 * an FFmpeg recorder. export drives the whole job: it sizes the frame count from the range, rate
 * and playback speed, and opens the recorder. For each frame it renders the scene, hands the image
 * to the subclass's prepareFrame, records it, writes the matching slice of audio and advances the
 * player's time. Subclasses fix the container, codec settings and pixel layout through three
 * abstract hooks, and may add per-frame work in beforeFrame.
 */
package com.dradara.desktop.export;

import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.layer.Player;
import com.dradara.layer.Unit;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.audio.AudioMixer;
import com.dradara.desktop.export2.AudioPreset;
import com.dradara.desktop.export2.VideoPreset;
import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.task.queue.Task;
import com.dradara.sdk.IAudioSource;
import com.dradara.sdk.ISource;
import com.dradara.sdk.properties.IAudioProperty;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.SourceProperty;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoExporter {
    protected static final Logger LOG = LoggerFactory.getLogger(VideoExporter.class);
    
    protected final Mixel scene;
    protected final File outputFile;
    /**
     * May be null; the preset and audio getters then fall back to defaults.
     */
    protected final ExportDialogs.ExportJob exportOptions;
    protected final double frameRate;
    /**
     * Polled with no null check during export, so it must not be null.
     */
    protected final BooleanSupplier cancelCheck;
    protected final long startMs;
    protected final long endMs;
    
    /**
     * Written by the exporting thread and volatile so another thread polling the getters sees
     * current progress.
     */
    private volatile int frameCount;
    private volatile int frameCurrent;
    
    protected VideoExporter(Mixel scene, File outputFile, ExportDialogs.ExportJob exportOptions,
                            double frameRate, long startMs, long endMs, BooleanSupplier cancelCheck) {
        this.scene = scene;
        this.outputFile = outputFile;
        this.exportOptions = exportOptions;
        this.frameRate = frameRate;
        this.startMs = startMs;
        this.endMs = endMs;
        this.cancelCheck = cancelCheck;
    }
    
    public int getFrameCount() {
        return frameCount;
    }
    
    public int getFrameCurrent() {
        return frameCurrent;
    }
    
    protected abstract String formatName();
    
    protected abstract void configureRecorder(FFmpegFrameRecorder recorder);
    
    protected abstract BufferedImage prepareFrame(BufferedImage image);
    
    /**
     * Called at the start of every loop step, before the cancel check.
     */
    protected void beforeFrame() {
    }
    
    public final Task.Status export() {
        Player player = scene.getPlayer();
        // Unit scale at the origin keeps the render unscaled and unshifted for the recorder's
        // width and height taken below.
        scene.getScale().set(1.0);
        scene.getPositionInParent().set(0.0, 0.0);
        
        double speedFactor = player.getSpeed();
        double durationMs = getDurationMs(player);
        // Frames cover the range as it plays at the player's speed. For example, 30 fps over 10000
        // ms at speed 2 gives 150 frames, and msPerFrame is then 10000 / 150 ≈ 66.7 ms of scene
        // time per frame.
        double totalFrames = frameRate * durationMs / (1000.0 * speedFactor);
        this.frameCount = (int) totalFrames;
        double msPerFrame = durationMs / totalFrames;
        
        int width = scene.getSize().getWidthInt();
        int height = scene.getSize().getHeightInt();
        AudioPreset audioPreset = getAudioPreset();
        // audio is only exported at normal playback speed
        boolean normalSpeed = Math.abs(speedFactor - 1.0) < 1e-6;
        boolean exportAudio = isAudioEnabled() && normalSpeed;
        
        // A null mixer, returned when no playable source exists, makes the recorder below
        // video-only.
        AudioMixer audioMixer = exportAudio ? createAudioMixer() : null;
        boolean hasAudio = audioMixer != null;
        
        FFmpegFrameRecorder recorder;
        if (hasAudio) {
            // The trailing 2 is the audio channel count, matching the stereo samples
            // writeAudioFrame records.
            recorder = new FFmpegFrameRecorder(outputFile, width, height, 2);
        } else {
            recorder = new FFmpegFrameRecorder(outputFile, width, height);
        }
        Java2DFrameConverter converter = new Java2DFrameConverter();
        
        Mixel.MixelRender frameBuf = null;
        double startTime = getStartMs(player);
        double currentTime = startTime;
        // The first frame shows the start of the range, not wherever the player stood.
        player.getTime().set((long) currentTime);
        
        boolean success = true;
        LOG.debug("Export start: file={}, codec={}, hasAudio={}, videoPreset={}, audioPreset={}",
                outputFile, formatName(), hasAudio, getVideoPreset().getId(), audioPreset.getId());
        try {
            recorder.setFormat(formatName());
            recorder.setFrameRate(frameRate);
            configureRecorder(recorder);
            // Set after configureRecorder so every subclass gets it; faststart places the file
            // index at the front of the output.
            recorder.setOption("movflags", "+faststart");
            
            if (hasAudio) {
                long userStart = (long) getStartMs(player);
                long playerOffset = player.getPeriod().getStartTime();
                // The audio timeline starts at the player period's start, so the offset is made
                // relative to it. A range at 5000 ms in a period starting at 2000 ms seeks the
                // mixer to 3000 ms, and a negative result is clamped to 0.
                long audioStartMs = Math.max(0, userStart - playerOffset);
                
                // Audio settings must be in place before recorder.start() opens the streams.
                configureAudio(recorder, audioPreset);
                audioMixer.seek(audioStartMs);
            }
            
            recorder.start();
            
            for (int i = 0; i < totalFrames; i++) {
                beforeFrame();
                
                // Cancel is checked before rendering and again after advancing time, so it stops
                // the loop within one step.
                if (cancelCheck.getAsBoolean()) {
                    break;
                }
                
                // The previous render is passed back in, and the result is kept for the next step.
                Unit.UnitItem rendered = scene.getRender(frameBuf);
                frameBuf = (Mixel.MixelRender) rendered;
                scene.ensureImage(rendered);
                
                BufferedImage rawFrame = rendered.getImage();
                // A missing image is replaced by a blank one of the scene size, so every step
                // still records one frame.
                if (rawFrame == null) {
                    rawFrame = Mixel.createImage(width, height);
                }
                BufferedImage bgr = prepareFrame(rawFrame);
                Frame javacvFrame = converter.convert(bgr);
                recorder.record(javacvFrame);
                // Updated only after record returns, so it counts frames actually written.
                frameCurrent = i + 1;
                
                if (hasAudio) {
                    // Each video frame is followed by audio covering the same msPerFrame span, so
                    // both streams advance together.
                    writeAudioFrame(recorder, audioMixer, msPerFrame);
                }
                
                currentTime += msPerFrame;
                // The player gets whole milliseconds, while currentTime keeps the fraction. At
                // 66.67 ms per frame the times run 66, 133, 200 rather than drifting by a lost
                // 0.67 each step.
                player.getTime().set((long) currentTime);
                
                if (cancelCheck.getAsBoolean()) {
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure in configuring, starting or recording ends the loop; the cleanup below
            // still runs.
            LOG.error("Export failed", ex);
            success = false;
        } finally {
            // Each cleanup step is guarded separately so one failure does not skip the rest; stop
            // comes before release so the recorder finishes the file first.
            try {
                converter.close();
            } catch (Exception ex) {
                LOG.warn("converter.close failed", ex);
            }
            
            if (audioMixer != null) {
                audioMixer.close();
            }
            
            try {
                recorder.stop();
            } catch (Exception ex) {
                LOG.warn("recorder.stop failed", ex);
            }
            
            try {
                recorder.release();
            } catch (Exception ex) {
                LOG.warn("recorder.release failed", ex);
            }
        }
        
        // Error outranks abort. Cancel is polled again here, so a cancel arriving after the last
        // frame still reports FINISH_ABORT.
        if (!success) {
            return Task.Status.FINISH_ERROR;
        }
        if (cancelCheck.getAsBoolean()) {
            return Task.Status.FINISH_ABORT;
        }
        return Task.Status.FINISH_OK;
    }
    
    private static void configureAudio(FFmpegFrameRecorder recorder, AudioPreset audioPreset) {
        // Audio is always encoded as AAC from the mixer's samples rather than copied, so a copy
        // preset falls back to AAC_MEDIUM's bitrate.
        AudioPreset effectivePreset = audioPreset.isCopy() ? AudioPreset.AAC_MEDIUM : audioPreset;
        // AAC
        recorder.setAudioCodec(86018);
        recorder.setAudioOption("strict", "experimental");
        // planar float samples
        recorder.setSampleFormat(8);
        // Must match the 48000 Hz that writeAudioFrame uses to size and record its chunks.
        recorder.setSampleRate(48000);
        recorder.setAudioBitrate(effectivePreset.getBitrate());
    }
    
    private AudioMixer createAudioMixer() {
        List<File> files = new ArrayList<>();
        List<Double> volumes = new ArrayList<>();
        collectAudioSources(scene, files, volumes);
        // Returns null rather than an empty mixer, so export builds a recorder without audio.
        if (files.isEmpty()) {
            return null;
        }
        
        AudioMixer mixer = new AudioMixer();
        int added = 0;
        for (int i = 0; i < files.size(); i++) {
            if (mixer.addSource(files.get(i), volumes.get(i))) {
                added++;
            }
        }
        // The mixer is closed here when nothing was accepted, because export only closes a mixer
        // it receives.
        if (added == 0) {
            mixer.close();
            return null;
        }
        return mixer;
    }
    
    /**
     * Walks the layer tree depth first, appending to both lists in step so volumes[i] belongs to
     * files[i]. The lists are not cleared, and a file referenced by several properties is added
     * each time. Only enabled audio properties of indicator nodes whose source is a SourceNode
     * with an existing file contribute.
     */
    public static void collectAudioSources(Layer layer, List<File> files, List<Double> volumes) {
        for (Layer child : layer.getChilds()) {
            if (child instanceof IndicatorNode) {
                IndicatorNode node = (IndicatorNode) child;
                IProperty[] props = node.getIndicator().defineProperties();
                for (IProperty prop : props) {
                    if (prop instanceof SourceProperty) {
                        SourceProperty sp = (SourceProperty) prop;
                        if (prop instanceof IAudioProperty) {
                            IAudioProperty ap = (IAudioProperty) prop;
                            if (ap.hasAudioEnabled()) {
                                ISource src = sp.getSource();
                                if (src instanceof IAudioSource) {
                                    if (src instanceof SourceNode) {
                                        File f = ((SourceNode) src).getPath().toFile();
                                        if (f.exists()) {
                                            files.add(f);
                                            volumes.add(ap.getVolume());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every child is searched, indicator nodes included, so nested layers contribute too.
            collectAudioSources(child, files, volumes);
        }
    }
    
    private static void writeAudioFrame(FFmpegFrameRecorder recorder, AudioMixer mixer, double msPerFrame)
            throws FFmpegFrameRecorder.Exception {
        // At 30 fps msPerFrame is about 33.33 ms. That gives 1600 samples per channel and a chunk
        // of 1600 × 2 channels × 2 bytes = 6400 bytes.
        int samplesPerChannel = (int) Math.round(48000.0 * msPerFrame / 1000.0);
        int bytesPerSample = 2;
        int chunkSize = samplesPerChannel * 2 * bytesPerSample;
        byte[] pcmBuf = new byte[chunkSize];
        
        int bytesRead = mixer.mix(pcmBuf, chunkSize);
        // With nothing mixed, this frame is recorded without audio.
        if (bytesRead <= 0) {
            return;
        }
        
        // The count comes from the bytes actually mixed, which may be fewer than requested; a
        // leftover under 4 bytes is dropped.
        int sampleCount = bytesRead / (2 * bytesPerSample);
        // The mixed bytes are read as little-endian 16-bit values interleaved by channel.
        ByteBuffer byteBuffer = ByteBuffer.wrap(pcmBuf, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer pcmShorts = byteBuffer.asShortBuffer();
        FloatBuffer[] samples = new FloatBuffer[2];
        for (int ch = 0; ch < 2; ch++) {
            samples[ch] = FloatBuffer.allocate(sampleCount);
        }
        // de-interleave 16-bit stereo PCM into planar float channels
        for (int i = 0; i < sampleCount; i++) {
            for (int ch = 0; ch < 2; ch++) {
                short s = pcmShorts.get();
                // Dividing by 32768 maps -32768..32767 to -1.0..just under 1.0.
                samples[ch].put(s / 32768.0f);
            }
        }
        for (int ch = 0; ch < 2; ch++) {
            // flip sets each buffer's limit to the samples written and rewinds it for the recorder
            // to read.
            samples[ch].flip();
        }
        recorder.recordSamples(48000, 2, samples);
    }
    
    private static BufferedImage toBgrImage(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            return src;
        }
        BufferedImage bgr = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        bgr.getGraphics().drawImage(src, 0, 0, null);
        return bgr;
    }
    
    // moves the alpha byte from the top to the bottom of each pixel (ARGB -> RGBA)
    private static BufferedImage swapChannels(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = new BufferedImage(w, h, src.getType());
        int[] srcPixels = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
        int[] dstPixels = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < srcPixels.length; i++) {
            int pixel = srcPixels[i];
            int a = (pixel >> 24) & 0xFF;
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            dstPixels[i] = (r << 24) | (g << 16) | (b << 8) | a;
        }
        return dst;
    }
    
    /**
     * Falls back to MEDIUM when no options or no preset are given; subclasses read CRF and the
     * x264 preset from it.
     */
    protected final VideoPreset getVideoPreset() {
        if (exportOptions != null && exportOptions.getVideoPreset() != null) {
            return exportOptions.getVideoPreset();
        }
        return VideoPreset.MEDIUM;
    }
    
    /**
     * The COPY default is turned into AAC_MEDIUM by configureAudio.
     */
    private AudioPreset getAudioPreset() {
        if (exportOptions != null && exportOptions.getAudioPreset() != null) {
            return exportOptions.getAudioPreset();
        }
        return AudioPreset.COPY;
    }
    
    private boolean isAudioEnabled() {
        if (exportOptions != null) {
            return exportOptions.isAudioEnabled();
        }
        // With no options audio is on, though export still requires normal speed and a usable
        // source.
        return true;
    }
    
    private double getDurationMs(Player player) {
        // The explicit range is used only when valid; otherwise the player period's full duration
        // is used.
        if (startMs >= 0 && endMs > startMs) {
            return endMs - startMs;
        }
        return player.getPeriod().getDuration().get();
    }
    
    private double getStartMs(Player player) {
        // A negative startMs means no range was given, so export starts at the player period's
        // start.
        if (startMs >= 0) {
            return startMs;
        }
        return player.getPeriod().getStartTime();
    }
}
