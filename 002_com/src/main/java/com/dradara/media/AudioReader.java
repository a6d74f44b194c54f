package com.dradara.media;

import java.io.File;
import java.nio.Buffer;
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
 * Decodes a media file's audio.
 *
 * <p>Output is the fixed PCM format {@link #SAMPLE_RATE}/{@link #CHANNELS}/
 * {@link #BITS_PER_SAMPLE} as little-endian signed frames (4-byte frames:
 * 2-byte left + 2-byte right).
 *
 * <p>{@link #read} fills the destination fully unless the stream has ended,
 * decoding several frames if needed.
 */
public final class AudioReader {

  private static final Logger LOG = LoggerFactory.getLogger(AudioReader.class);

  public static final int SAMPLE_RATE = 48_000;
  public static final int CHANNELS = 2;
  public static final int BITS_PER_SAMPLE = 16;

  private final File file;
  private FFmpegFrameGrabber grabber;
  private boolean opened;
  private ShortBuffer pendingSamples;

  public AudioReader(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  /** @return true when an audio stream is found and usable. */
  public boolean open() {
    if (opened) {
      return true;
    }
    FFmpegFrameGrabber grabber = null;
    try {
      grabber = new FFmpegFrameGrabber(file);
      // Value 1 is taken as signed 16-bit samples, which copySamples reads out as shorts.
      grabber.setSampleFormat(1); // signed 16-bit samples
      grabber.setSampleRate(SAMPLE_RATE);
      grabber.setAudioChannels(CHANNELS);
      grabber.start();
      // A file with only video still starts, so the missing audio stream is what marks "no audio"
      // here (the channel count only echoes the CHANNELS asked for).
      if (!grabber.hasAudio()) {
        LOG.debug("No audio stream in {}", file);
        try {
          // The grabber has started, so it is closed here; it is never stored in the field on this
          // path.
          grabber.close();
        } catch (FrameGrabber.Exception ignored) {}
        return false;
      }
      this.grabber = grabber;
      this.opened = true;
      return true;
    } catch (FrameGrabber.Exception e) {
      LOG.warn("Cannot open audio: {} ({})", file, e.getMessage());
      return false;
    }
  }

  private boolean isOpen() {
    return opened;
  }

  public AudioFormat getFormat() {
    return new AudioFormat(SAMPLE_RATE, BITS_PER_SAMPLE, CHANNELS, true, false);
  }

  /** Position the stream so the next {@link #read} continues from {@code ms} milliseconds. */
  public void seek(long ms) {
    if (!opened) {
      return;
    }
    // Samples left over from the old position must not leak into reads after the seek.
    pendingSamples = null;
    try {
      // The grabber takes microseconds, so 1500 ms becomes 1500000.
      grabber.setTimestamp(ms * 1000L);
    } catch (FrameGrabber.Exception e) {
      LOG.warn("Audio seek failed: {} ({})", ms, e.getMessage());
    }
  }

  /**
   * Fill {@code dest} with the next (even) number of PCM bytes.
   *
   * @return byte count written [0..length]; 0 when not open, on a read error or when the stream
   *     has ended.
   */
  public int read(byte[] dest, int length) {
    if (!opened || length <= 0) {
      return 0;
    }
    int written = 0;
    try {
      // Each pass drains leftovers from the previous frame before decoding another, which keeps
      // the output in order.
      while (written < length) {
        if (pendingSamples != null && pendingSamples.hasRemaining()) {
          written += copySamples(pendingSamples, dest, written, length - written);
          if (written >= length) {
            break;
          }
        }
        // Only audio frames are requested, so video is never decoded here.
        Frame frame = grabber.grabFrame(true, false, true, false, false);
        if (frame == null) {
          break; // stream end
        }
        // Frames without samples, or with a non-short buffer, are skipped, not treated as end of
        // stream.
        if (frame.samples == null || frame.samples.length == 0) {
          continue;
        }
        Buffer buffer = frame.samples[0];
        if (!(buffer instanceof ShortBuffer)) {
          continue;
        }
        ShortBuffer samples = (ShortBuffer) buffer;
        // Starts from the first sample of the new frame before copying.
        samples.rewind();
        written += copySamples(samples, dest, written, length - written);
        // A frame larger than the space left in dest is kept for the next call; the loop then
        // exits because written has reached length.
        if (samples.hasRemaining()) {
          pendingSamples = samples;
        }
      }
    } catch (FrameGrabber.Exception e) {
      LOG.warn("Audio read failed: {}", e.getMessage());
    }
    return written;
  }

  private static int copySamples(
      ShortBuffer samples, byte[] dest, int destOffset, int maxBytes) {
    // Two bytes per sample. Example: 1000 samples and 1501 bytes of room gives 1501, trimmed to
    // 1500.
    int bytes = Math.min(samples.remaining() * 2, maxBytes);
    bytes -= bytes & 1; // keep whole 16-bit samples only
    if (bytes <= 0) {
      return 0;
    }
    // Writes into dest in place at destOffset, little-endian to match getFormat.
    ByteBuffer out = ByteBuffer.wrap(dest, destOffset, bytes).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0, n = bytes / 2; i < n; i++) {
      out.putShort(samples.get());
    }
    return bytes;
  }

  public void close() {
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
