package com.dradara.a.b.video;

import com.dradara.project.Project;
import com.dradara.sensor.VideoSource;
import com.dradara.device.SourceHolder;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Map;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Reads video metadata from the file of a {@link VideoSource}: pixel size,
 * duration and, when the container carries a {@code creation_time} tag, the
 * absolute start time of the recording.
 */
public final class VideoMetadataLoader extends SourceHolder {

    private static final String CREATION_TIME_KEY = "creation_time";

    public VideoMetadataLoader(Project context, VideoSource source) {
        super(context, source);
    }

    private VideoSource getVideo() {
        return (VideoSource) super.getSource();
    }

    public final void load() throws IOException {
        VideoSource video = (VideoSource) super.getSource();
        File file = video.getPath().toFile();
        // try-with-resources closes the grabber even when start or parsing throws.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            video.getImageSize().set(grabber.getImageWidth(), grabber.getImageHeight());
            // Microseconds to milliseconds: 90_000_000 becomes 90_000.
            long durationMs = grabber.getLengthInTime() / 1000;
            long creationTime = 0L;
            Map<String, String> metadata = grabber.getMetadata();
            if (metadata.containsKey(CREATION_TIME_KEY)) {
                String value = metadata.get(CREATION_TIME_KEY);
                try {
                    creationTime = OffsetDateTime.parse(value).toInstant().toEpochMilli();
                } catch (Exception e) {
                    // Creation tag unparsable; leave the start time unset
                }
            }
            // A missing or unparsable tag leaves the existing start time in place; only the
            // duration is always overwritten.
            if (creationTime > 0) {
                video.getDateTime().getRawPeriod().getStart().set(creationTime);
            }
            video.getDateTime().getRawPeriod().getDuration().set(durationMs);
            // An explicit stop before close; a start failure skips this line and goes straight to
            // close.
            grabber.stop();
        }
    }
}
