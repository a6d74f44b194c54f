/*
 * Adds video handling to SourceProperty: audio on/off and volume states, metadata looked up in
 * VideoFrameSourceRegistry by source id, and a per-property ImageFrameCache. Every metadata
 * accessor goes through findMeta and returns 0 or null when there is no source or no registry.
 * VideoSourceContext turns a time into a frame index from the fps and the source start time, then
 * asks the cache and loads through the registry when needed. prevFrame and nextFrame step by one
 * frame's duration, and getStates appends the audio states to the base states.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.ISource;
import com.dradara.sdk.SourceType;
import com.dradara.sdk.image.ImageFrameCache;
import com.dradara.sdk.video.VideoFrameSourceRegistry;
import com.dradara.sdk.video.VideoSourceMeta;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.DoubleState;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSourceProperty extends SourceProperty implements IAudioProperty {

    private static final Logger LOGGER = LoggerFactory.getLogger(VideoSourceProperty.class);
    public static final String NAME = "videoSource";

    private static final String KEY = "Plugin.Property.videoSource";
    private static final String TITLE_KEY = KEY + ".title";

    /**
     * Audio starts enabled at full volume, 1.0.
     */
    private final BooleanState audioEnabled = new BooleanState(true);
    private final DoubleState volume = new DoubleState(1.0);
    private final ImageFrameCache frameCache;


    public VideoSourceProperty() {
        // The default frame cache size is 8.
        this(8);
    }

    public VideoSourceProperty(int frameCacheSize) {
        super(SourceType.VIDEO);
        this.frameCache = new ImageFrameCache(frameCacheSize);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    // ── IAudioProperty ─────────────────────────────────────────────────────────

    @Override
    public boolean hasAudioEnabled() {
        return audioEnabled.get();
    }

    @Override
    public double getVolume() {
        // A null volume reads as 0.
        return volume.getZeroIfNull();
    }

    // ── Video meta accessors ───────────────────────────────────────────────────

    public Size getVideoSize() {
        VideoSourceMeta meta = findMeta();
        return meta == null ? null : meta.getVideoSize();
    }

    public double getFps() {
        VideoSourceMeta meta = findMeta();
        return meta == null ? 0 : meta.getFps();
    }

    public long getFrameCount() {
        VideoSourceMeta meta = findMeta();
        return meta == null ? 0 : meta.getFrameCount();
    }

    public String getCodec() {
        VideoSourceMeta meta = findMeta();
        return meta == null ? null : meta.getCodec();
    }

    public long getDurationMs() {
        VideoSourceMeta meta = findMeta();
        return meta == null ? 0 : meta.getDurationMs();
    }

    private VideoSourceMeta findMeta() {
        long id = getSourceId();
        // A source id of 0 is treated as no source, and with no registered registry there is
        // nothing to ask; in both cases callers get 0 or null.
        if (id == 0 || !VideoFrameSourceRegistry.isRegistered()) {
            return null;
        }
        return VideoFrameSourceRegistry.get().getMeta(id);
    }

    @Override
    public State[] getStates() {
        State[] base = super.getStates();
        State[] own = {audioEnabled, volume};

        // Base states come first, followed by audioEnabled and then volume, so the base states
        // keep their indices.
        State[] result = new State[base.length + own.length];

        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(own, 0, result, base.length, own.length);

        return result;
    }

    public class VideoSourceContext extends SourceContext {

        protected VideoSourceContext() {
            super();
        }

        /**
         * Returns the frame at {@code timeMs}, going through the frame cache when the fps is known.
         */
        public BufferedImage frameAt(long timeMs, int targetWidth, int targetHeight) {
            if (sourceId == 0) return null;

            double fps = VideoSourceProperty.this.getFps();
            // Without a known fps there is no frame index to key the cache on, so each call
            // fetches the frame straight from the registry.
            if (fps <= 0) {
                return VideoFrameSourceRegistry.get().getFrame(sourceId, timeMs, targetWidth, targetHeight);
            }

            // Example: at 25 fps, timeMs 2000 and a source start of 500 give floor(1500 * 25 /
            // 1000) = floor(37.5), which is frame 37; every time within that frame maps to the
            // same index.
            int frameIndex = (int) Math.floor(
                    (timeMs - getSourceStartTime()) * fps / 1000.0);

            // When a load is needed, the frame is fetched by the exact requested time, not by the
            // frame index.
            return frameCache.getOrLoad(
                    sourceId, frameIndex, targetWidth, targetHeight,
                    () -> VideoFrameSourceRegistry.get().getFrame(sourceId, timeMs, targetWidth, targetHeight));
        }

        /**
         * Start time of the source (unit: ms), or 0 if there is no source.
         */
        private long getSourceStartTime() {
            ISource source = VideoSourceProperty.this.getSource();
            return source == null ? 0 : source.getStartTimeRaw();
        }

        /**
         * Returns a frame shifted by {@code offsetMs} from {@code currentTimeMs}.
         */
        public BufferedImage frameOffset(long currentTimeMs, long offsetMs,
                                         int targetWidth, int targetHeight) {
            return frameAt(currentTimeMs + offsetMs, targetWidth, targetHeight);
        }

        /**
         * Returns the previous frame relative to {@code currentTimeMs}.
         */
        public BufferedImage prevFrame(long currentTimeMs, int targetWidth, int targetHeight) {
            double fps = VideoSourceProperty.this.getFps();
            if (fps <= 0) return null;
            // The step is truncated to whole milliseconds: at 30 fps, (long) 33.33 gives 33 ms.
            // With no fps, null is returned because no neighbouring frame can be found.
            long stepMs = (long) (1000.0 / fps);
            return frameOffset(currentTimeMs, -stepMs, targetWidth, targetHeight);
        }

        /**
         * Returns the next frame relative to {@code currentTimeMs}.
         */
        public BufferedImage nextFrame(long currentTimeMs, int targetWidth, int targetHeight) {
            double fps = VideoSourceProperty.this.getFps();
            if (fps <= 0) return null;
            long stepMs = (long) (1000.0 / fps);
            return frameOffset(currentTimeMs, stepMs, targetWidth, targetHeight);
        }

    }

    @Override
    public VideoSourceContext createContext() {
        return new VideoSourceContext();
    }

}
