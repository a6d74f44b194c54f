package com.dradara.desktop.audio;

import com.dradara.media.AudioReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes the audio of media files into 48 kHz 16-bit little-endian stereo PCM, each file scaled by
 * its volume.
 */
public class AudioMixer {

    public static final int SAMPLE_RATE = AudioReader.SAMPLE_RATE;

    private final List<Source> sources = new ArrayList<>();

    /** Opens the audio of the file; false when it has none or cannot be read. */
    public boolean addSource(File file, double volume) {
        AudioReader reader = new AudioReader(file);
        if (!reader.open()) {
            return false;
        }
        sources.add(new Source(reader, volume));
        return true;
    }

    /** Moves every file to this offset in ms from its start. */
    public void seek(long ms) {
        for (Source source : sources) {
            source.reader.seek(ms);
        }
    }

    /** Writes up to len bytes of the mix into buf; returns how many, 0 once every file has ended. */
    public int mix(byte[] buf, int len) {
        // One int per 16-bit sample, counting both channels, so sums of several files may exceed
        // the short range before clamping. An odd len leaves the last byte unused.
        int[] sum = new int[len / 2];
        int count = 0;
        for (Source source : sources) {
            // The longest read sets the count; shorter files add nothing past their end, which
            // mixes in as silence.
            count = Math.max(count, source.read(sum));
        }
        for (int i = 0; i < count; i++) {
            // Clamps to 16 bits: two samples of 20000 sum to 40000, which is written as 32767.
            int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            // Low byte first, for little-endian output.
            buf[2 * i] = (byte) s;
            buf[2 * i + 1] = (byte) (s >> 8);
        }
        return count * 2;
    }

    public void close() {
        for (Source source : sources) {
            source.reader.close();
        }
        sources.clear();
    }

    private static final class Source {
        final AudioReader reader;
        final double volume;

        Source(AudioReader reader, double volume) {
            this.reader = reader;
            this.volume = volume;
        }

        /** Adds the next samples to sum; returns how many it had. */
        int read(int[] sum) {
            byte[] pcm = new byte[sum.length * 2];
            // Wraps only the bytes actually read; an odd trailing byte is left out of the short
            // view.
            ShortBuffer samples = ByteBuffer.wrap(pcm, 0, reader.read(pcm, pcm.length))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int n = 0;
            while (samples.hasRemaining()) {
                // Rounded after scaling: a sample of 1001 at volume 0.5 adds 501.
                sum[n++] += (int) Math.round(samples.get() * volume);
            }
            return n;
        }
    }
}
