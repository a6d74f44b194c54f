/*
 * Holds the id of the selected source as a LocalId and keeps the matching SourceNode resolved from
 * the project's root folder. Every state change looks the id up again; a null id or one of zero or
 * less means nothing is selected. getPeriod returns the selected source's result period, or one
 * empty Period shared across calls. The session mixes in the selected source's id and session, so
 * choosing another source or a change inside the chosen one changes the value. Snapshots store the
 * source's state, and changes are detected by diffing those states or by a source appearing or
 * disappearing.
 */
package com.dradara.source.time;

import com.dradara.devicestate.LocalId;
import com.dradara.project.Project;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;

import org.cydebex.core.state.Period;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceSelector extends LocalId {

    private static final Logger log = LoggerFactory.getLogger(SourceSelector.class);

    private final Project project;
    private SourceNode source;
    private final Period emptyPeriod = new Period();

    /**
     * Reset to -1 on every state change and updated from the source's session on reads.
     */
    private long lastSession = -1L;

    public SourceSelector(Project project) {
        this.project = project;
    }

    @Override
    public long getSession() {
        long session = super.getSession();
        if (source != null) {
            // For example, an own session of 10, source id 7 and source session 4 give 10 + 7000 +
            // 4 = 7014.
            session += ((ProjectItem) source).getId() * 1000L + ((State) source).getSession();
        }
        return session;
    }

    @Override
    protected void onStateChanged(StateChangeEvent e) {
        super.onStateChanged(e);
        lastSession = -1L;

        // Treats null, zero and negative ids as no selection, so source becomes null.
        boolean sourceIsChanged = get() != null && get() > 0L;
        source = sourceIsChanged ? ((FolderSource) getProject().getRoot()).findById(get()) : null;
    }

    private void hasPositiveId() {
        long session = source == null ? 0L : ((State) source).getSession();
        if (lastSession == session) {
            return;
        }
        lastSession = session;
    }

    public Project getProject() {
        return project;
    }

    public SourceNode getSource() {
        hasPositiveId();
        return source;
    }

    public Period getPeriod() {
        hasPositiveId();
        // Callers get the same empty instance every time there is no source, never null.
        return source == null ? emptyPeriod : source.getDateTime().getResultPeriod();
    }

    /**
     * A null node clears the selection by storing a null id.
     */
    public void set(SourceNode source) {
        set(source == null ? null : ((ProjectItem) source).getId());
    }

    @Override
    protected State.ItemState initState() {
        return new SourceSelectorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState curr, State.ItemState prev) {
        return new SourceSelectorChanges((SourceSelectorState) curr, (SourceSelectorState) prev);
    }

    @Override
    public SourceSelectorState getState() {
        return (SourceSelectorState) super.getState();
    }

    public final SourceSelectorChanges changesOf(State.ItemState curr, State.ItemState prev) {
        return (SourceSelectorChanges) super.newChanges(curr, prev);
    }

    @Override
    public final LocalIdChanges newChanges(State.ItemState curr, State.ItemState prev) {
        return changesOf(curr, prev);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState curr, State.ItemState prev) {
        return changesOf(curr, prev);
    }

    public class SourceSelectorState extends LocalIdState {

        public final SourceNode.SourceState sourceState;

        public SourceSelectorState() {
            super();
            // Captures the selected source's current state, or null when nothing is selected.
            SourceNode source = SourceSelector.this.getSource();
            this.sourceState = source == null ? null : source.getState();
        }

        @Override
        public SourceSelector getOwner() {
            return (SourceSelector) super.getOwner();
        }

        public SourceNode getSource() {
            return sourceState == null ? null : sourceState.getOwner();
        }
    }

    public final class SourceSelectorChanges extends LocalIdChanges {

        public final SourceNode.SourceChanges sourceChanges;

        private final boolean sourceChanged;

        public SourceSelectorChanges(SourceSelectorState curr, SourceSelectorState prev) {
            super(curr, prev);

            SourceNode source = SourceSelector.this.getSource();
            // When both snapshots hold a source state the source itself decides whether it
            // changed. Otherwise a change means exactly one side has a source.
            if (source != null && curr.sourceState != null && prev.sourceState != null) {
                sourceChanges = source.getTypedChanges(curr.sourceState, prev.sourceState);
                sourceChanged = sourceChanges.hasChanged();
            } else {
                sourceChanges = null;
                sourceChanged = (curr.sourceState != null && prev.sourceState == null)
                        || (curr.sourceState == null && prev.sourceState != null);
            }
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged()
                    || sourceChanged;
        }
    }

}
