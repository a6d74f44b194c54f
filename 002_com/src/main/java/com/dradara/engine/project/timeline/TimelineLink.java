package com.dradara.engine.project.timeline;

/**
 * A project video source linked to a timeline as its base footage; a range of 0..0 means the whole
 * source, otherwise [rangeStart, rangeEnd) in ms from the source's start.
 */
public record TimelineLink(long id, long timelineId, long sourceId, boolean enabled, long rangeStart, long rangeEnd) {

    /**
     * A new link is unstored (id 0), enabled, and covers the whole source (range 0..0).
     */
    public static TimelineLink create(long timelineId, long sourceId) {
        return new TimelineLink(0, timelineId, sourceId, true, 0, 0);
    }

    public TimelineLink withEnabled(boolean on) {
        return new TimelineLink(id, timelineId, sourceId, on, rangeStart, rangeEnd);
    }

    /**
     * The track layout treats any end not after the start as the source's end, not only 0..0.
     */
    public TimelineLink withRange(long start, long end) {
        return new TimelineLink(id, timelineId, sourceId, enabled, start, end);
    }

    public long getSourceId() { return sourceId; }
    public boolean isEnabled() { return enabled; }
    public long getRangeStart() { return rangeStart; }
    public long getRangeEnd() { return rangeEnd; }
}
