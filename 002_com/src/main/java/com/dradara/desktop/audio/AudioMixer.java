package com.dradara.desktop.audio;

import java.io.File;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes the audio of media files into 48 kHz 16-bit little-endian stereo PCM, each file scaled by
 * its volume.
 */
public class AudioMixer {

    private static final Logger LOG = LoggerFactory.getLogger(AudioMixer.class);

    public static final int SAMPLE_RATE = 48000;

    private final List<Source> sources = new ArrayList<>();

    /** Opens the audio of the file; false when it has none or cannot be read. */
    public boolean addSource(File file, double volume) {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.setSampleRate(SAMPLE_RATE);
        grabber.setAudioChannels(2);
        grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        try {
            grabber.start();
            if (grabber.hasAudio()) {
                sources.add(new Source(grabber, volume));
                return true;
            }
            grabber.close();
        } catch (Exception e) {
            LOG.warn("No audio from {}: {}", file, e.getMessage());
        }
        return false;
    }

    /** Moves every file to this offset in ms from its start. */
    public void seek(long ms) {
        for (Source source : sources) {
            try {
                source.grabber.setAudioTimestamp(ms * 1000);
                source.pending = null;
            } catch (Exception e) {
                LOG.warn("Audio seek failed: {}", e.getMessage());
            }
        }
    }

    /** Writes up to len bytes of the mix into buf; returns how many, 0 once every file has ended. */
    public int mix(byte[] buf, int len) {
        int[] sum = new int[len / 2];
        int count = 0;
        for (Source source : sources) {
            count = Math.max(count, source.read(sum));
        }
        for (int i = 0; i < count; i++) {
            int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            buf[2 * i] = (byte) s;
            buf[2 * i + 1] = (byte) (s >> 8);
        }
        return count * 2;
    }

    public void close() {
        for (Source source : sources) {
            try {
                source.grabber.close();
            } catch (Exception e) {
                LOG.warn("Audio close failed: {}", e.getMessage());
            }
        }
        sources.clear();
    }

    private static final class Source {
        final FFmpegFrameGrabber grabber;
        final double volume;
        ShortBuffer pending;

        Source(FFmpegFrameGrabber grabber, double volume) {
            this.grabber = grabber;
            this.volume = volume;
        }

        /** Adds the next samples to sum; returns how many it had. */
        int read(int[] sum) {
            int n = 0;
            try {
                while (n < sum.length) {
                    if (pending == null || !pending.hasRemaining()) {
                        Frame frame = grabber.grabSamples();
                        if (frame == null) {
                            break;
                        }
                        pending = (ShortBuffer) frame.samples[0];
                    }
                    while (n < sum.length && pending.hasRemaining()) {
                        sum[n++] += (int) Math.round(pending.get() * volume);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Audio read failed: {}", e.getMessage());
            }
            return n;
        }
    }
}
