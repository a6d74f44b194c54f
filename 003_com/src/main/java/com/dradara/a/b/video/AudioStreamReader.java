package com.dradara.a.b.video;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes the audio of one video file as {@value #SAMPLE_RATE} Hz / {@value #CHANNELS}-channel
 * signed 16-bit little-endian PCM. Not thread-safe.
 */
public final class AudioStreamReader {

    private static final Logger LOG = LoggerFactory.getLogger(AudioStreamReader.class);

    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    public static final int SAMPLE_SIZE_BITS = 16;

    /**
     * Instances are created only through the private constructor, one per file.
     */
    private final File file;
    private FFmpegFrameGrabber grabber;
    private boolean opened;
    /** A decoded frame at a boundary that the caller's read buffer could not take whole. */
    private ShortBuffer pendingSamples;

    private AudioStreamReader(File file) {
        this.file = file;
    }

    private File getFile() {
        return file;
    }

    /**
     * Opens the audio stream.
     *
     * @return {@code true} when the file has a decodable audio stream
     */
    private boolean open() {
        if (opened) {
            return true;
        }
        // This local shadows the field, so a grabber that fails its audio check is never stored.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        // signed 16-bit samples
        grabber.setSampleFormat(1);
        grabber.setSampleRate(SAMPLE_RATE);
        grabber.setAudioChannels(CHANNELS);
        try {
            grabber.start();
            // A file that starts but reports no channels is treated as having no audio, and its
            // grabber is closed right away.
            if (grabber.getAudioChannels() <= 0) {
                LOG.debug("No audio stream in {}", file);
                try {
                    grabber.close();
                } catch (FrameGrabber.Exception e) {
                    // A failed close still reports false; the exception is dropped.
                    return false;
                }
                return false;
            }
            this.grabber = grabber;
            this.opened = true;
            return true;
        } catch (FrameGrabber.Exception e) {
            LOG.warn("Cannot open audio: {} ({})", file, e.getMessage());
            // A failed start leaves grabber and opened unchanged, so open() may be retried.
            return false;
        }
    }

    private boolean isOpen() {
        return opened;
    }

    /** The line format every {@link #read(byte[], int, int)} result conforms to. */
    private static AudioFormat format() {
        // The arguments are signed and big-endian false, which matches the little-endian pairs
        // that copySamples writes.
        return new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS, CHANNELS, true, false);
    }

    /**
     * Moves the audio position to {@code timeMs} and drops any pending samples.
     */
    private void seekTo(long timeMs) {
        if (!opened) {
            return;
        }
        // Samples left over from before the seek belong to the old position and must not reach the
        // next read.
        pendingSamples = null;
        try {
            // The grabber takes microseconds, so 1500 ms becomes 1_500_000.
            grabber.setTimestamp(timeMs * 1000L);
        } catch (FrameGrabber.Exception e) {
            LOG.warn("Audio seek failed: {} ({})", timeMs, e.getMessage());
        }
    }

    /**
     * Fills up to {@code length} bytes into {@code buffer}, starting at {@code offset}.
     *
     * @return the number of bytes written
     */
    private int read(byte[] buffer, int offset, int length) {
        if (!opened || length <= 0) {
            return 0;
        }
        int written = 0;
        try {
            while (written < length) {
                // Leftover samples from an earlier frame are drained first to keep the order of
                // the stream.
                if (pendingSamples != null && pendingSamples.hasRemaining()) {
                    written += copySamples(pendingSamples, buffer, offset + written, length - written);
                    if (written >= length) {
                        break;
                    }
                }
                // Only audio is grabbed; video frames are skipped.
                Frame frame = grabber.grabFrame(true, false, true, false, false);
                if (frame == null) {
                    break;
                }
                if (frame.samples == null || frame.samples.length == 0 || !(frame.samples[0] instanceof ShortBuffer)) {
                    // Frames that carry no 16-bit sample buffer are skipped, not counted as the
                    // end of the stream.
                    continue;
                }
                ShortBuffer samples = (ShortBuffer) frame.samples[0];
                // Rewind starts the copy at the first sample of the newly grabbed frame.
                samples.rewind();
                written += copySamples(samples, buffer, offset + written, length - written);
                if (samples.hasRemaining()) {
                    // A frame that did not fit whole is kept, and the next read continues from its
                    // current position.
                    pendingSamples = samples;
                }
            }
        } catch (FrameGrabber.Exception e) {
            // On a grab error the bytes already copied are still returned.
            LOG.warn("Audio read failed: {}", e.getMessage());
        }
        return written;
    }

    /** Copies as many whole shorts as fit in {@code maxBytes} as little-endian pairs. */
    private static int copySamples(ShortBuffer samples, byte[] buffer, int offset, int maxBytes) {
        // Example: 5 shorts left with maxBytes 7 gives min(10, 7) = 7, rounded down to 6, so 3
        // shorts are copied.
        int bytes = Math.min(samples.remaining() * 2, maxBytes);
        // Only whole samples are copied, so an odd byte budget loses its last byte.
        bytes -= bytes & 1;
        if (bytes <= 0) {
            return 0;
        }
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < bytes / 2; i++) {
            bb.putShort(samples.get());
        }
        return bytes;
    }

    private void close() {
        pendingSamples = null;
        if (grabber != null) {
            try {
                grabber.close();
            } catch (FrameGrabber.Exception e) {
                LOG.warn("Audio close failed: {}", e.getMessage());
            }
            grabber = null;
        }
        opened = false;
    }
}
