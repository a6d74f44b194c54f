package com.dradara.a.b.video;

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

/**
 * Decodes frames of one video file. A forward step of at most
 * {@link #MAX_SEEK_GAP} frames from the last decoded frame is reached by
 * grabbing forward without converting the frames in between; any other
 * request seeks to the target frame.
 */
public class VideoFileReader {

    protected static final Logger LOG = LoggerFactory.getLogger(VideoFileReader.class);

    /**
     * Read once at class load from a system property; the profiling counters are only updated when
     * it is set.
     */
    private static final boolean PROFILE_ENABLED = Boolean.getBoolean("dradara.video.profile");

    /**
     * Largest forward gap ahead of {@link #lastFrame} that is still decoded by
     * grabbing (stepping) instead of {@link FFmpegFrameGrabber#setVideoFrameNumber}.
     */
    private static final int MAX_SEEK_GAP = 30;

    /**
     * The counters are shared by every instance and guarded by the class monitor.
     */
    private static long constructCount;
    private static long openCount;
    private static long readCount;
    private static long seekCount;
    private static long closeCount;
    private static long openTotalNanos;
    private static long openMaxNanos;
    private static long grabTotalNanos;
    private static long grabMaxNanos;
    private static long convertTotalNanos;
    private static long convertMaxNanos;
    private static long windowStartNanos;

    public static final int STATE_NONE         = 0;
    public static final int STATE_FILE_MISSING = 1;
    public static final int STATE_START_FAILED = 2;
    public static final int STATE_3             = 3;
    public static final int STATE_4             = 4;
    public static final int STATE_5             = 5;
    public static final int STATE_6             = 6;

    private final Object lock = new Object();

    private int state = STATE_NONE;

    private final File file;

    private long frameCursor = 0;
    /**
     * -1 means nothing has been decoded since start, which forces a seek on the next read.
     */
    private int lastFrame = -1;

    private Size size;

    private Java2DFrameConverter converter;

    private FFmpegFrameGrabber grabber;

    private int width;

    private int height;

    /**
     * @param file the video file to decode
     */
    public VideoFileReader(File file) {
        this.file = file;
        if (PROFILE_ENABLED) {
            synchronized (VideoFileReader.class) {
                constructCount++;
            }
        }
    }

    private int getState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
    }

    private File getFile() {
        return file;
    }

    private Java2DFrameConverter getConverter() {
        if (converter == null) {
            converter = new Java2DFrameConverter();
        }
        return converter;
    }

    private FFmpegFrameGrabber getGrabber() {
        if (grabber == null) {
            // Created lazily and never cleared, so after close the same grabber object is checked
            // and reused.
            grabber = new FFmpegFrameGrabber(file);
        }
        return grabber;
    }

    public final boolean isOpen() {
        // Open means the native format context exists. Calling this method also creates the
        // grabber if there is none.
        if (getGrabber().getFormatContext() == null || getGrabber().getFormatContext().isNull()) {
            return false;
        }
        return true;
    }

    /**
     * @return the total number of decodable video frames
     */
    public final long getFrameCount() {
        if (!isOpen()) {
            return 0L;
        }
        return getGrabber().getLengthInVideoFrames();
    }

    /**
     * @return the video frame rate in frames per second
     */
    public final double getFrameRate() {
        if (!isOpen()) {
            return 0.0D;
        }
        return getGrabber().getFrameRate();
    }

    /**
     * @return the total video duration in milliseconds
     */
    public final long getDurationMillis() {
        if (!isOpen()) {
            return 0L;
        }
        // The grabber reports microseconds; dividing by 1000 gives milliseconds.
        return getGrabber().getLengthInTime() / 1000L;
    }

    private static final String CREATION_TIME_KEY = "creation_time";

    /**
     * Reads the {@code creation_time} container metadata tag of the opened
     * file, parsed as an ISO-8601/RFC-3339 timestamp.
     *
     * @return the creation instant as epoch milliseconds, or {@code 0} when
     * the file is not open, the tag is missing or unparsable
     */
    private long readCreationTime() {
        if (!isOpen()) {
            return 0L;
        }
        Map<String, String> metadata = getGrabber().getMetadata();
        if (metadata.containsKey(CREATION_TIME_KEY)) {
            String s = metadata.get(CREATION_TIME_KEY);
            try {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (Exception e) {
                // Unparsable; fall through
            }
        }
        metadata.forEach((k, v) -> {

        });
        return 0L;
    }

    /**
     * @return the video width in pixels
     */
    public final int getWidth() {
        return width;
    }

    /**
     * @return the video height in pixels
     */
    public final int getHeight() {
        return height;
    }

    /**
     * @param size preview dimensions applied to every subsequent frame, or
     * {@code null} to decode at source resolution
     */
    public final void setSize(Size size) {
        this.size = size;
    }

    private void setSizeState(Size.SizeState state) {
        this.size = new Size(state);
    }

    /**
     * Opens the video file and prepares the grabber for frame decoding.
     *
     * @return {@code true} when the file is open and ready
     */
    public final boolean start() {
        if (isOpen()) {
            return true;
        }
        long startNanos = PROFILE_ENABLED ? System.nanoTime() : 0L;
        synchronized (lock) {
            // A missing file records its state; start fails without touching the grabber.
            if (!file.exists()) {
                setState(STATE_FILE_MISSING);
                return false;
            }
            FFmpegFrameGrabber grabber = getGrabber();
            try {
                grabber.start();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                setState(STATE_START_FAILED);
                return false;
            }
            this.width = grabber.getImageWidth();
            this.height = grabber.getImageHeight();
            // After a reopen, the grabber position is unknown, so the next read must seek.
            this.lastFrame = -1;
            if (PROFILE_ENABLED) {
                long elapsedNanos = System.nanoTime() - startNanos;
                synchronized (VideoFileReader.class) {
                    openCount++;
                    openTotalNanos += elapsedNanos;
                    if (elapsedNanos > openMaxNanos) {
                        openMaxNanos = elapsedNanos;
                    }
                }
            }
            return true;
        }
    }

    private BufferedImage readFrame(int frameNumber) {
        if (!isOpen()) {
            return null;
        }
        synchronized (lock) {
            try {
                FFmpegFrameGrabber grabber = getGrabber();
                long grabStartNanos = PROFILE_ENABLED ? System.nanoTime() : 0L;
                int delta = frameNumber - lastFrame;
                int skipAfterSeek = 0;
                // A backward request, the same frame again, or a gap beyond MAX_SEEK_GAP seeks;
                // only short forward steps decode on from the current position.
                if (lastFrame < 0 || delta <= 0 || delta > MAX_SEEK_GAP) {
                    grabber.setVideoFrameNumber(frameNumber);
                    if (PROFILE_ENABLED) {
                        synchronized (VideoFileReader.class) {
                            seekCount++;
                        }
                    }
                } else {
                    // Sequential or short forward step — decode forward from lastFrame.
                    skipAfterSeek = delta - 1;
                }
                // The cursor is set to the requested index, so frameAt reports frameNumber.
                this.frameCursor = frameNumber;
                if (this.size != null) {
                    // Output size is applied before grabbing, so both the skipped frames and the
                    // returned frame use it.
                    grabber.setImageWidth(this.size.getIntWidth());
                    grabber.setImageHeight(this.size.getIntHeight());
                }
                for (int i = 0; i < skipAfterSeek; i++) {
                    grabber.grabImage();
                }
                Frame frame = grabber.grabImage();
                // lastFrame advances even when the grab returns null, so later reads step from
                // this index.
                this.lastFrame = frameNumber;
                long grabElapsedNanos = PROFILE_ENABLED ? System.nanoTime() - grabStartNanos : 0L;
                if (frame == null) {
                    return null;
                }
                this.frameCursor += 1L;
                long convertStartNanos = PROFILE_ENABLED ? System.nanoTime() : 0L;
                BufferedImage image = getConverter().convert(frame);
                if (PROFILE_ENABLED) {
                    long convertElapsedNanos = System.nanoTime() - convertStartNanos;
                    synchronized (VideoFileReader.class) {
                        readCount++;
                        grabTotalNanos += grabElapsedNanos;
                        if (grabElapsedNanos > grabMaxNanos) {
                            grabMaxNanos = grabElapsedNanos;
                        }
                        convertTotalNanos += convertElapsedNanos;
                        if (convertElapsedNanos > convertMaxNanos) {
                            convertMaxNanos = convertElapsedNanos;
                        }
                    }
                    // logStats runs only on successful reads, so quiet periods produce no log
                    // line.
                    logStats();
                }
                return image;
            } catch (FFmpegFrameGrabber.Exception e) {
                LOG.error(e.getMessage(), e);
                return null;
            }
        }
    }

    /**
     * Decodes the frame with index {@code frameNumber}.
     *
     * @param frameNumber zero-based frame index
     * @return the decoded frame; its image is {@code null} on decode failure
     */
    public final DecodedFrame frameAt(int frameNumber) {
        BufferedImage image = readFrame(frameNumber);
        // The timestamp is frameCursor - 1, which is derived from the accumulated cursor, not from
        // frameNumber.
        return new DecodedFrame(image, this.frameCursor - 1);
    }

    /**
     * Convenience shorthand for {@link #frameAt(int) frameAt(0)}.
     *
     * @return the first frame of the video
     */
    private DecodedFrame firstFrame() {
        return frameAt(0);
    }

    public final void close() {
        synchronized (lock) {
            try {
                getGrabber().close();
            } catch (FrameGrabber.Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        if (PROFILE_ENABLED) {
            synchronized (VideoFileReader.class) {
                closeCount++;
            }
        }
    }

    private static void logStats() {
        synchronized (VideoFileReader.class) {
            long currentNanos = System.nanoTime();
            // The first call only opens the stats window.
            if (windowStartNanos == 0L) {
                windowStartNanos = currentNanos;
                return;
            }
            // Stats are logged and reset at most once per second of activity.
            if (currentNanos - windowStartNanos < 1_000_000_000L) {
                return;
            }
            if (readCount > 0L || openCount > 0L || constructCount > 0L) {
                LOG.info(String.format(
                        "video: constructs=%d opens=%d reads=%d seeks=%d closes=%d " +
                        "open=avg %.2f/max %.2f ms grab=avg %.2f/max %.2f ms " +
                        "convert=avg %.2f/max %.2f ms",
                        constructCount,
                        openCount,
                        readCount,
                        seekCount,
                        closeCount,
                        averageMillis(openTotalNanos, openCount),
                        toMillis(openMaxNanos),
                        averageMillis(grabTotalNanos, readCount),
                        toMillis(grabMaxNanos),
                        averageMillis(convertTotalNanos, readCount),
                        toMillis(convertMaxNanos)
                ));
            }
            // Every counter is reset with the window, so each log line covers one window only.
            windowStartNanos = currentNanos;
            constructCount = 0L;
            openCount = 0L;
            readCount = 0L;
            seekCount = 0L;
            closeCount = 0L;
            openTotalNanos = 0L;
            openMaxNanos = 0L;
            grabTotalNanos = 0L;
            grabMaxNanos = 0L;
            convertTotalNanos = 0L;
            convertMaxNanos = 0L;
        }
    }

    private static double toMillis(long nanos) {
        return nanos / 1_000_000.0;
    }

    private static double averageMillis(long totalNanos, long count) {
        if (count == 0L) {
            return 0.0;
        }
        return totalNanos / (double) count / 1_000_000.0;
    }
}
