/*
 * Holds a timeline's last saved FileRef and its live edited FileRef as observable properties, both
 * set to the same reference by the constructor. Every replacement of the current snapshot, made
 * directly or through the three update helpers, increments a session counter. The counter changes
 * on every call, even when the same reference is set again, which the object property alone would
 * not signal. Each helper applies an operator to one part (item, clips or links) and stores the
 * rebuilt FileRef.
 */
package com.dradara.desktop.renderlog;

import com.dradara.engine.project.timeline.FileRef;
import com.dradara.engine.project.timeline.TimelineClip;
import com.dradara.engine.project.timeline.TimelineItem;
import com.dradara.engine.project.timeline.TimelineLink;

import java.util.List;
import java.util.function.UnaryOperator;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Saved and current snapshot pair of a timeline.
 * <ul>
 *   <li>{@code savedSnapshot} — last-persisted state.</li>
 *   <li>{@code currentSnapshot} — live edited state.</li>
 * </ul>
 */
public class TimelineSnapshots {

    private final SimpleObjectProperty<FileRef> savedSnapshot = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<FileRef> currentSnapshot = new SimpleObjectProperty<>();
    /** Monotonic counter incremented by {@link #setCurrentSnapshot}; observable. */
    private final LongProperty snapshotSession = new SimpleLongProperty(0);

    public TimelineSnapshots(FileRef savedRef) {
        this.savedSnapshot.set(savedRef);
        // Saved and current hold the same reference until the first edit.
        this.currentSnapshot.set(savedRef);
    }

    // ── Snapshot accessors ────────────────────────────────────────────────────

    public final FileRef getSavedSnapshot()               { return savedSnapshot.get(); }
    public final FileRef getCurrentSnapshot()             { return currentSnapshot.get(); }
    /**
     * Does not touch the session counter; only changes to the current snapshot count.
     */
    public void setSavedSnapshot(FileRef ref)             { savedSnapshot.set(ref); }
    public void setCurrentSnapshot(FileRef ref) {
        currentSnapshot.set(ref);
        // Incremented after the property is set, so counter listeners already see the new
        // snapshot; with two edits, the counter reads 2.
        snapshotSession.set(snapshotSession.get() + 1L);
    }
    public LongProperty snapshotSessionProperty()         { return snapshotSession; }

    /**
     * Convenience: replace current timeline item via mutator.
     */
    public final void updateCurrentItem(UnaryOperator<TimelineItem> m) {
        // Needs a non-null current snapshot, because calling withTimeline on null throws
        // NullPointerException.
        FileRef cur = getCurrentSnapshot();
        setCurrentSnapshot(cur.withTimeline(m.apply(cur.getTimeline())));
    }

    public final void updateCurrentClips(UnaryOperator<List<TimelineClip>> m) {
        FileRef cur = getCurrentSnapshot();
        // The list returned by the operator replaces the clips, and the counter goes up once per
        // call.
        setCurrentSnapshot(cur.withClips(m.apply(cur.getClips())));
    }

    public final void updateCurrentLinks(UnaryOperator<List<TimelineLink>> m) {
        FileRef cur = getCurrentSnapshot();
        setCurrentSnapshot(cur.withLinks(m.apply(cur.getLinks())));
    }
}
