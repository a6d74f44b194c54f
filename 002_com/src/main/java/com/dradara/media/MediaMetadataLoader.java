/*
 * Runs as a SourceTask over one video source. load opens the file with FFmpeg, copies the frame
 * size into the source's image size, and stores the length in milliseconds as the raw period's
 * duration. The start time is overwritten only when the container's creation_time tag parses to a
 * positive value, so an absent or unparsable tag keeps the earlier start.
 */
package com.dradara.media;

import com.dradara.project.Project;
import com.dradara.project.devices.SourceTask;
import com.dradara.sensor.ImageSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Map;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Reads a video file's resolution, duration and creation time via FFmpeg and writes them into
 * its {@link VideoSource}.
 */
public final class MediaMetadataLoader extends SourceTask {

  private static final String CREATION_TIME_KEY = "creation_time";

  public MediaMetadataLoader(Project t, VideoSource source) {
    super(t, source);
  }

  @Override
  public VideoSource getSource() {
    return (VideoSource) super.getSource();
  }

  public void load() throws IOException {
    VideoSource videoSource = getSource();
    File file = ((SourceNode) videoSource).getPath().toFile();
    // try-with-resources releases the grabber even when start fails; FrameGrabber.Exception
    // extends IOException, so that failure leaves load through its throws clause.
    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
      grabber.start();
      ((ImageSource) videoSource).getImageSize().set(grabber.getImageWidth(), grabber.getImageHeight());
      // FFmpeg reports length in microseconds, so 90,000,000 becomes 90,000 ms.
      long duration = grabber.getLengthInTime() / 1000L;
      long startTime = 0L;
      Map<String, String> metadata = grabber.getMetadata();
      if (metadata.containsKey(CREATION_TIME_KEY)) {
        String creationTime = metadata.get(CREATION_TIME_KEY);
        try {
          // Expects an ISO-8601 timestamp with an offset; any parse failure leaves startTime at 0.
          startTime = OffsetDateTime.parse(creationTime).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
      }
      if (startTime > 0) {
        ((SourceNode) videoSource).getDateTime().getRawPeriod().getStart().set(startTime);
      }
      ((SourceNode) videoSource).getDateTime().getRawPeriod().getDuration().set(duration);
      grabber.stop();
    }
  }
}
