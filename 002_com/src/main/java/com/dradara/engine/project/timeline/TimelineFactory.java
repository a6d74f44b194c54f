package com.dradara.engine.project.timeline;

import com.dradara.sensor.SourceNode;

/**
 * Reads what a new timeline takes from a project source: its title, start (UTC ms) and duration.
 */
public final class TimelineFactory {

    private TimelineFactory() {
    }

    /**
     * Takes the values as the node gives them, with no checks or defaults.
     */
    public static ItemData describe(SourceNode node) {
        return new ItemData(node.getTitle(), node.getStartTime(), node.getDuration());
    }

    public record ItemData(String name, long start, long duration) {
        public String getName() { return name; }
        public long getStart() { return start; }
        public long getDuration() { return duration; }
    }
}
