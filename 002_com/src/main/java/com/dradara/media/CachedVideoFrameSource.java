/*
 * Resolves a source id through the project's root folder, checks that it is a video source, and
 * gets an open VideoGrabber from the cache, opening a new one on a miss. getFrame maps a timestamp
 * in milliseconds onto a frame index using the source's recorded start time and the grabber's
 * frame rate. getMeta reports the grabber's size, rate, frame count and duration. dispose closes
 * every ready grabber and empties the cache.
 */
package com.dradara.media;

import com.dradara.project.Project;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;
import com.dradara.sdk.video.IVideoFrameSource;
import com.dradara.sdk.video.VideoSourceMeta;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cydebex.core.state.Size;

/**
 * Serves frames and metadata of the project's video sources. Keeps a small access-ordered cache
 * of open {@link VideoGrabber}s keyed by source id; once the cache grows past
 * {@link #CACHE_SIZE}, the least recently used grabber is closed and dropped.
 *
 * <p>Every method is synchronized on the instance.
 */
public final class CachedVideoFrameSource implements IVideoFrameSource {

  /** Maximum number of grabbers kept open. */
  private static final int CACHE_SIZE = 4;

  private final Project workspace;

  private final Map<Long, VideoGrabber> grabbers =
      new LinkedHashMap<Long, VideoGrabber>(CACHE_SIZE, 0.75f, true) {

        // Runs after every put: with CACHE_SIZE 4, the fifth distinct id raises the size to 5, so
        // the least recently used grabber is closed if still ready and its entry is removed.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, VideoGrabber> eldest) {
          if (size() > CACHE_SIZE) {
            VideoGrabber grabber = eldest.getValue();
            if (grabber != null && grabber.isReady()) {
              grabber.close();
            }
            return true;
          }
          return false;
        }
      };

  public CachedVideoFrameSource(Project workspace) {
    this.workspace = workspace;
  }

  public synchronized BufferedImage getFrame(long sourceId, long ts, int maxWidth, int maxHeight) {
    if (maxWidth <= 0 || maxHeight <= 0) {
      return null;
    }
    SourceNode source = findSource(sourceId);
    if (source == null || !(source instanceof VideoSource)) {
      return null;
    }
    // The window is inclusive at both ends; a source starting at 1000 ms with duration 2000
    // accepts ts from 1000 to 3000.
    long startTime = source.getDateTime().getRawPeriod().getStartTime();
    long endTime = startTime + source.getDateTime().getRawPeriod().getDuration().get();
    if (ts < startTime || ts > endTime) {
      return null;
    }
    VideoGrabber grabber = grabberFor(source);
    if (grabber == null) {
      return null;
    }
    // Stored as the output size that the next decode applies to the FFmpeg grabber, so the
    // returned frame is scaled to these bounds.
    grabber.setOutSize(new Size(maxWidth, maxHeight));
    double frameRate = grabber.getFrameRate();
    // Example: ts 2500 on a source starting at 1000 at 30 fps gives floor(1500 * 30 / 1000) = 45;
    // a zero or negative rate maps every ts to frame 0.
    int frameNumber = frameRate <= 0 ? 0 : (int) Math.floor((ts - startTime) * frameRate / 1000);
    // An index equal to the frame count (reachable when ts is at the very end of the window) is
    // rejected here rather than passed to the decoder.
    if (frameNumber < 0 || frameNumber >= grabber.getFrameCount()) {
      return null;
    }
    // Any decoding exception is swallowed and reported as a null frame.
    try {
      return grabber.frameAt(frameNumber).getImage();
    } catch (Exception e) {
      return null;
    }
  }

  public synchronized VideoSourceMeta getMeta(long sourceId) {
    SourceNode source = findSource(sourceId);
    if (source == null || !(source instanceof VideoSource)) {
      return null;
    }
    VideoGrabber grabber = grabberFor(source);
    if (grabber == null) {
      // A video source whose file is missing or will not open still gets a meta object, with null
      // size and zero rate, count and duration, whereas an unknown id gets null.
      return new VideoSourceMeta(null, 0, 0L, null, 0L);
    }
    return new VideoSourceMeta(
        new Size(grabber.getWidth(), grabber.getHeight()),
        grabber.getFrameRate(),
        grabber.getFrameCount(),
        null,
        grabber.getDuration());
  }

  @Override
  public synchronized void dispose() {
    for (VideoGrabber grabber : grabbers.values()) {
      if (grabber != null && grabber.isReady()) {
        grabber.close();
      }
    }
    grabbers.clear();
  }

  private SourceNode findSource(long sourceId) {
    if (workspace == null) {
      return null;
    }
    // The root is cast to FolderSource, so a root of another type throws ClassCastException here.
    return ((FolderSource) workspace.getRoot()).findById(sourceId);
  }

  /**
   * A cached grabber is reused only while it is ready; otherwise a fresh one is opened and stored
   * under the same id, and a missing file or failed open returns null without touching the cache.
   */
  private VideoGrabber grabberFor(SourceNode source) {
    long id = ((ProjectItem) source).getId();
    VideoGrabber grabber = grabbers.get(id);
    if (grabber != null && grabber.isReady()) {
      return grabber;
    }
    File file = source.getPath().toFile();
    if (!file.exists()) {
      return null;
    }
    grabber = new VideoGrabber(file);
    if (!grabber.open()) {
      return null;
    }
    grabbers.put(id, grabber);
    return grabber;
  }

  private static int frameIndex(long startTime, double frameRate, long ts) {
    if (frameRate <= 0) {
      return 0;
    }
    return (int) Math.floor((ts - startTime) * frameRate / 1000);
  }
}
