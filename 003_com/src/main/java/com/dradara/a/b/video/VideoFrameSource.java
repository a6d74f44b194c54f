/*
 * Serves frames and metadata for the video sources that can be found by id under the project root.
 * For a frame, getFrame checks the requested size and that the time falls inside the source's
 * period. It turns the offset from the period's start into a frame index using the reader's frame
 * rate, then decodes that frame scaled to width by height. Readers are cached by item id in an
 * access-ordered map of up to four entries, and both eviction and dispose close them. The public
 * methods are synchronized, so the map and its readers are used by one caller at a time.
 */
package com.dradara.a.b.video;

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
 * Decodes frames of the video sources held by a project context, maintaining
 * one {@link VideoFileReader} per source file and reusing it across calls.
 */
public final class VideoFrameSource implements IVideoFrameSource {

    /**
     * A fifth distinct id evicts the least recently accessed reader.
     */
    private static final int MAX_OPEN_READERS = 4;

    private final Project context;

    /**
     * Recently used readers, at most {@link #MAX_OPEN_READERS}; the eldest is closed when evicted.
     */
    private final Map<Long, VideoFileReader> readers = new LinkedHashMap<Long, VideoFileReader>                  (MAX_OPEN_READERS, 0.75f, true) {
                    // LinkedHashMap calls this after inserting a new key; returning true drops the
                    // eldest entry, so its reader is closed first.
                    @Override
                    protected final boolean removeEldestEntry(Map.Entry<Long, VideoFileReader> eldest) {
                        if (size() > MAX_OPEN_READERS) {
                            VideoFileReader reader = eldest.getValue();
                            if (reader != null && reader.isOpen()) {
                                reader.close();
                            }
                            return true;
                        }
                        return false;
                    }
                };

    /**
     * @param context the project context holding the video sources
     */
    private VideoFrameSource(Project context) {
        this.context = context;
    }

    @Override
    public final synchronized BufferedImage getFrame(long videoId, long timeMs, int width, int height) {
        // Width and height become the decode size, so non-positive values are rejected before any
        // lookup.
        if (width <= 0 || height <= 0) return null;
        SourceNode source = context == null ? null : ((FolderSource) context.getRoot()).findById(videoId);
        if (source == null || !(source instanceof VideoSource)) return null;
        long startMs = source.getDateTime().getRawPeriod().getStartTime();
        // The period's end is its start plus its duration, and both ends are inclusive in the
        // check.
        long endMs = startMs + source.getDateTime().getRawPeriod().getDuration().get();
        if (timeMs < startMs || timeMs > endMs) return null;
        VideoFileReader reader = findReader(source);
        if (reader == null) return null;
        // The size sticks to a cached reader, so each call sets it again.
        reader.setSize(new org.cydebex.core.state.Size(width, height));
        double frameRate = reader.getFrameRate();
        // For example, start 10000, time 12500 and 30 fps give floor(2500 * 30 / 1000) = 75; a
        // non-positive rate maps every time to frame 0.
        int frameIndex = frameRate <= 0.0 ? 0 :  (int) Math.floor((timeMs - startMs) * frameRate / 1000.0);
        if (frameIndex < 0 || frameIndex >= reader.getFrameCount()) return null;
        try {
            // frameAt returns a null image when decoding fails, and any exception here also yields
            // null.
            DecodedFrame frame = reader.frameAt(frameIndex);
            return frame.getImage();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final synchronized VideoSourceMeta getMeta(long videoId) {
        SourceNode source = context == null ? null : ((FolderSource) context.getRoot()).findById(videoId);
        if (source == null || !(source instanceof VideoSource)) return null;
        VideoFileReader reader = findReader(source);
        // When the file is missing or will not start, this returns empty metadata, while an
        // unknown id returns null.
        if (reader == null) return new VideoSourceMeta(null, 0.0, 0L, null, 0L);
        org.cydebex.core.state.Size size =  new org.cydebex.core.state.Size(reader.getWidth(), reader.getHeight());
        return new VideoSourceMeta(size, reader.getFrameRate(), reader.getFrameCount(), null,
                reader.getDurationMillis());
    }

    @Override
    public final synchronized void dispose() {
        // clear() does not go through removeEldestEntry, so the open readers must be closed here.
        for (VideoFileReader reader : readers.values()) {
            if (reader != null && reader.isOpen()) reader.close();
        }
        readers.clear();
    }

    private VideoFileReader findReader(SourceNode source) {
        long id = ((ProjectItem) source).getId();
        // get refreshes access order; a cached reader that is not open is replaced by a newly
        // started one.
        VideoFileReader cached = readers.get(id);
        if (cached != null && cached.isOpen()) {
            return cached;
        }
        File file = source.getPath().toFile();
        if (!file.exists()) {
            return null;
        }
        VideoFileReader reader = new VideoFileReader(file);
        // A reader that fails to start is not cached, so the next call tries again.
        if (!reader.start()) {
            return null;
        }
        readers.put(id, reader);
        return reader;
    }

    /**
     * Maps a time in milliseconds to a frame index counted from {@code startMs}.
     */
    private static int toFrameIndex(long startMs, double frameRate, long timeMs) {
        // This uses the same mapping as getFrame. A time 1 ms before the start gives floor(-0.025)
        // = -1 at 25 fps.
        if (frameRate <= 0.0) return 0;
        return (int) Math.floor((timeMs - startMs) * frameRate / 1000.0);
    }
}
