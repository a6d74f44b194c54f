package com.dradara.engine.project.timeline;

/**
 * A render-log entry placed on a timeline, in a column (track) of its own. Offset shifts it in time;
 * trimIn/trimOut cut its head and tail (ms of the render); speed and volume scale playback.
 */
public record TimelineClip(long id, long timelineId, long entryId, int column, boolean enabled,
                           long offset, long trimIn, long trimOut, double speed, double volume) {

    /**
     * A new clip is unstored (id 0), enabled, unshifted and untrimmed, at normal speed and volume.
     */
    public static TimelineClip create(long timelineId, long entryId, int column) {
        return new TimelineClip(0, timelineId, entryId, column, true, 0, 0, 0, 1.0, 1.0);
    }

    public TimelineClip withEnabled(boolean on) {
        return new TimelineClip(id, timelineId, entryId, column, on, offset, trimIn, trimOut, speed, volume);
    }

    /**
     * Keeps id, entry and column. The track layout reads a speed of 0 or less as 1.0.
     */
    public TimelineClip withTiming(long newOffset, long newTrimIn, long newTrimOut, double newSpeed, double newVolume) {
        return new TimelineClip(id, timelineId, entryId, column, enabled, newOffset, newTrimIn, newTrimOut, newSpeed, newVolume);
    }

    public long getEntryId() { return entryId; }
    public int getColumn() { return column; }
    public boolean isEnabled() { return enabled; }
    public long getOffset() { return offset; }
    public long getTrimIn() { return trimIn; }
    public long getTrimOut() { return trimOut; }
    public double getSpeed() { return speed; }
    public double getVolume() { return volume; }
}
