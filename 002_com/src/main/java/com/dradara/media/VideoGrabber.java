/*
 * Wraps a lazily created FFmpeg grabber for one video file and decodes single frames by index into
 * BufferedImages. open starts the grabber and records the native size. isReady checks for a live
 * format context and gates the metadata getters, which report 0 until then. frameAt decodes
 * through decodeFrame, which either seeks or, for short forward steps, grabs on from the last
 * decoded frame, scaling to the size last passed to setOutSize. Opening, decoding and closing
 * share one lock per instance, while the optional profiling counters are static and guarded by the
 * class monitor.
 */
package com.dradara.media;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.OffsetDateTime;
import java.util.Map;

import org.cydebex.core.state.Size;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoGrabber {
  protected final static Logger LOG = LoggerFactory.getLogger(VideoGrabber.class);

  /** When set, timing statistics are collected and logged at most once per second. */
  private final static boolean PROFILE = Boolean.getBoolean("dradara.video.profile");
  /**
   * Largest forward step, in frames, that decodeFrame covers by grabbing successive frames instead
   * of seeking; a step of 31 or more, or any backward step, seeks.
   */
  private static final int MAX_SEEK_GAP = 30;
  /**
   * Profiling counters shared by all instances, updated under the class monitor and zeroed after
   * each one-second report.
   */
  private static long constructs;
  private static long opens;
  private static long reads;
  private static long seeks;
  private static long closes;
  private static long openNanos;
  private static long openMaxNanos;
  private static long grabNanos;
  private static long grabMaxNanos;
  private static long convertNanos;
  private static long convertMaxNanos;
  private static long lastReportNanos;

  /**
   * Codes that open stores on failure; no success path resets the stored code, so getError keeps
   * the last failure.
   */
  public final static int ERROR_NONE = 0;
  public final static int ERROR_MISSING_FILE = 1;
  public final static int ERROR_OPEN_FAILED = 2;

  public final static int ERROR_CODE_3 = 3;

  public final static int ERROR_CODE_4 = 4;

  public final static int ERROR_CODE_5 = 5;

  public final static int ERROR_CODE_6 = 6;

  /**
   * Serialises start, decode and close on the native grabber; isReady and the metadata getters do
   * not take it.
   */
  private final Object lock = new Object();

  private int error = ERROR_NONE;

  public int getError() {
    return error;
  }

  private void setError(int errorCode) {
    this.error = errorCode;
  }

  private final File file;

  /**
   * The counter that frameAt reads to label its result; decodeFrame sets it to the requested
   * number and adds one after a successful grab.
   */
  private long decodedCount = 0;

  public VideoGrabber(File file) {
    this.file = file;
    if (PROFILE) {
      synchronized (VideoGrabber.class) {
        constructs++;
      }
    }
  }

  public File getFile() {
    return file;
  }

  private Java2DFrameConverter converter;

  /**
   * Created on first use and then reused for every conversion by this instance.
   */
  private Java2DFrameConverter converter() {
    if (converter == null) {
      converter = new Java2DFrameConverter();
    }
    return converter;
  }

  private FFmpegFrameGrabber grabber;

  /**
   * Created on first use, so constructing a VideoGrabber does no native work; creating the object
   * does not open the file.
   */
  private FFmpegFrameGrabber grabber() {
    if (grabber == null) {
      grabber = new FFmpegFrameGrabber(getFile());
    }
    return grabber;
  }

  /**
   * True only once start has opened a format context; calling it creates the FFmpeg grabber object
   * if none exists yet.
   */
  public final boolean isReady() {
    return grabber().getFormatContext() != null && !grabber().getFormatContext().isNull();
  }

  public long getFrameCount() {
    if (!isReady()) {
      return 0;
    }
    return grabber().getLengthInVideoFrames();
  }

  public double getFrameRate() {
    if (!isReady()) {
      return 0;
    }
    return grabber().getFrameRate();
  }

  public long getDuration() {
    if (!isReady()) {
      return 0;
    }
    // Converts microseconds to milliseconds.
    return grabber().getLengthInTime() / 1000L;
  }

  private static final String CREATION_TIME_KEY = "creation_time";

  /**
   * Parses the container's creation_time tag as an ISO-8601 offset timestamp into epoch
   * milliseconds; returns 0 when not ready, when the tag is absent or when it does not parse.
   */
  public long getStartTime() {
    if (!isReady()) {
      return 0;
    }
    Map<String, String> metadata = grabber().getMetadata();
    if (metadata.containsKey(CREATION_TIME_KEY)) {
      String creationTime = metadata.get(CREATION_TIME_KEY);
      try {
        return OffsetDateTime.parse(creationTime).toInstant().toEpochMilli();
      } catch (Exception e) {
      }
    }
    metadata.forEach((key, value) -> {
    });
    return 0;
  }

  /**
   * Native frame size captured by open; 0 before a successful open, and not changed by setOutSize.
   */
  private int width;
  private int height;

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Applied to the grabber's output width and height on each decode; null keeps whatever size the
   * grabber already has.
   */
  private Size outSize;

  public void setOutSize(Size outSize) {
    this.outSize = outSize;
  }

  public void setOutSize(Size.SizeState size) {
    this.setOutSize(new Size(size));
  }

  /**
   * The unsynchronised isReady check lets repeat calls return at once; a missing file or a start
   * failure records an error code and returns false.
   */
  public final boolean open() {
    if (isReady()) {
      return true;
    }
    long started = PROFILE ? System.nanoTime() : 0L;
    synchronized (lock) {
      if (!getFile().exists()) {
        setError(ERROR_MISSING_FILE);
        return false;
      }

      final FFmpegFrameGrabber grabber = grabber();
      try {
        grabber.start();
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        setError(ERROR_OPEN_FAILED);
        return false;
      }

      width = grabber.getImageWidth();
      height = grabber.getImageHeight();
      // A freshly started stream has no decode position, so the next decodeFrame always seeks.
      lastFrameNumber = -1;
      if (PROFILE) {
        long cost = System.nanoTime() - started;
        synchronized (VideoGrabber.class) {
          opens++;
          openNanos += cost;
          if (cost > openMaxNanos) {
            openMaxNanos = cost;
          }
        }
      }

      return true;
    }
  }

  /**
   * Last decoded frame number, used to detect a short forward step and grab on instead of
   * seeking. -1 after {@link #open()}.
   */
  private int lastFrameNumber = -1;

  /**
   * Returns null when not ready, at the end of the stream, or on an FFmpeg error, which is logged.
   */
  private BufferedImage decodeFrame(int frameNumber) {
    if (!isReady()) {
      return null;
    }
    synchronized (lock) {
      try {
        final FFmpegFrameGrabber grabber = grabber();
        long decodeStart = PROFILE ? System.nanoTime() : 0L;

        // Forward sequential seek: grab on past the gap instead of seeking again. A backward jump
        // or a large forward jump restarts decoding from the requested frame.
        int gap = frameNumber - lastFrameNumber;
        int skip = 0;
        // Example: with the last frame at 10, a request for 13 gives gap 3, so two frames are
        // grabbed and discarded and the third is returned; requesting 10 again gives gap 0 and
        // seeks.
        if (lastFrameNumber >= 0 && gap > 0 && gap <= MAX_SEEK_GAP) {
          skip = gap - 1;
        } else {
          grabber.setVideoFrameNumber(frameNumber);
          if (PROFILE) {
            synchronized (VideoGrabber.class) {
              seeks++;
            }
          }
        }
        // decodedCount is reset to the requested frame, so the index frameAt derives from it
        // matches frameNumber.
        decodedCount = frameNumber;

        // Set before any grab so that both the skipped frames and the returned frame are decoded
        // at the requested output size.
        if (outSize != null) {
          grabber.setImageWidth(outSize.getIntWidth());
          grabber.setImageHeight(outSize.getIntHeight());
        }
        for (int i = 0; i < skip; i++) {
          grabber.grabImage();
        }

        Frame frame = grabber.grabImage();
        // Recorded even when the grab returns null, so a following nearby request continues from
        // here instead of seeking.
        lastFrameNumber = frameNumber;
        long grabElapsed = PROFILE ? System.nanoTime() - decodeStart : 0L;
        if (frame == null) {
          return null;
        }
        // Makes decodedCount frameNumber + 1, which frameAt turns back into frameNumber; after a
        // null grab it stays at frameNumber, so the label becomes frameNumber - 1.
        decodedCount++;

        long convertStart = PROFILE ? System.nanoTime() : 0L;
        BufferedImage image = converter().convert(frame);

        if (PROFILE) {
          long convertElapsed = System.nanoTime() - convertStart;
          synchronized (VideoGrabber.class) {
            reads++;
            grabNanos += grabElapsed;
            if (grabElapsed > grabMaxNanos) {
              grabMaxNanos = grabElapsed;
            }
            convertNanos += convertElapsed;
            if (convertElapsed > convertMaxNanos) {
              convertMaxNanos = convertElapsed;
            }
          }
          synchronized (VideoGrabber.class) {
            long now = System.nanoTime();
            // The first profiled read only starts the one-second window; later reads log the
            // figures and zero the counters once a full second has passed.
            if (lastReportNanos == 0L) {
              lastReportNanos = now;
            } else if (now - lastReportNanos >= 1_000_000_000L) {
              if (reads > 0 || opens > 0 || constructs > 0) {
                LOG.info(String.format(
                        "video: constructs=%d opens=%d reads=%d seeks=%d closes=%d "
                                + "open=avg %.2f/max %.2f ms grab=avg %.2f/max %.2f ms "
                                + "convert=avg %.2f/max %.2f ms",
                        constructs, opens, reads, seeks, closes,
                        averageMillis(openNanos, opens), toMillis(openMaxNanos),
                        averageMillis(grabNanos, reads), toMillis(grabMaxNanos),
                        averageMillis(convertNanos, reads), toMillis(convertMaxNanos)));
              }
              lastReportNanos = now;
              constructs = 0;
              opens = reads = seeks = closes = 0;
              openNanos = grabNanos = convertNanos = 0;
              openMaxNanos = grabMaxNanos = convertMaxNanos = 0;
            }
          }
        }

        return image;
      } catch (FFmpegFrameGrabber.Exception e) {
        LOG.error(e.getMessage(), e);
        return null;
      }
    }
  }

  /**
   * The label is decodedCount - 1, so a successful request for frame 45 yields index 45.
   */
  public final DecodedFrame frameAt(int frameNumber) {
    final BufferedImage image = decodeFrame(frameNumber);
    return new DecodedFrame(image, decodedCount - 1);
  }

  private DecodedFrame firstFrame() {
    return frameAt(0);
  }

  /**
   * Closes under the lock so it cannot interleave with a decode in progress; close errors are
   * logged, not thrown.
   */
  public final void close() {
    synchronized (lock) {
      try {
        grabber().close();
      } catch (FrameGrabber.Exception e) {
        LOG.error(e.getMessage(), e);
      }
    }
    if (PROFILE) {
      synchronized (VideoGrabber.class) {
        closes++;
      }
    }
  }

  /**
   * Logs the averages and maxima of the profiling counters at most once per second and then zeroes
   * them; the first call only starts the window.
   */
  private static void reportStats() {
    synchronized (VideoGrabber.class) {
      long now = System.nanoTime();
      if (lastReportNanos == 0) {
        lastReportNanos = now;
        return;
      }
      if (now - lastReportNanos < 1_000_000_000L) {
        return;
      }
      if (reads > 0 || opens > 0 || constructs > 0) {
        LOG.info(String.format(
                "video: constructs=%d opens=%d reads=%d seeks=%d closes=%d "
                        + "open=avg %.2f/max %.2f ms grab=avg %.2f/max %.2f ms "
                        + "convert=avg %.2f/max %.2f ms",
                constructs, opens, reads, seeks, closes,
                averageMillis(openNanos, opens), toMillis(openMaxNanos),
                averageMillis(grabNanos, reads), toMillis(grabMaxNanos),
                averageMillis(convertNanos, reads), toMillis(convertMaxNanos)));
      }
      lastReportNanos = now;
      constructs = 0;
      opens = reads = seeks = closes = 0;
      openNanos = grabNanos = convertNanos = 0;
      openMaxNanos = grabMaxNanos = convertMaxNanos = 0;
    }
  }

  private static double toMillis(long nanos) {
    return nanos / 1_000_000.0;
  }

  /**
   * Returns 0 when nothing was counted, avoiding a division by zero; for example, 6,000,000 ns
   * over 3 reads gives 2.00 ms.
   */
  private static double averageMillis(long nanos, long count) {
    if (count == 0) {
      return 0;
    }
    return nanos / (double) count / 1_000_000.0;
  }
}
