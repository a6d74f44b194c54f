/*
 * Immutable timeline snapshot. The compact constructor copies both lists, so later changes to a
 * caller's lists do not reach it. Each with-method returns a new snapshot that shares the
 * unchanged parts.
 */
package com.dradara.engine.project.timeline;

import java.util.List;

/**
 * A snapshot of one timeline with its clips and links; edits make new snapshots.
 */
public record FileRef(TimelineItem timeline, List<TimelineClip> clips, List<TimelineLink> links) {

    public FileRef {
        // List.copyOf throws on a null list or a null element, so neither list may be null or hold
        // nulls.
        clips = List.copyOf(clips);
        links = List.copyOf(links);
    }

    public FileRef withTimeline(TimelineItem item) {
        return new FileRef(item, clips, links);
    }

    public FileRef withClips(List<TimelineClip> newClips) {
        return new FileRef(timeline, newClips, links);
    }

    public FileRef withLinks(List<TimelineLink> newLinks) {
        return new FileRef(timeline, clips, newLinks);
    }

    public TimelineItem getTimeline() { return timeline; }
    public List<TimelineClip> getClips() { return clips; }
    public List<TimelineLink> getLinks() { return links; }
}
