/*
 * Represents an imported source whose record is a TelemigerSourceModel, narrowing the state and
 * change types of ImportedSource to its own inner TelemigerState and TelemigerChanges. The base
 * class calls initState and initChanges to build snapshots. The public getters then fetch those
 * snapshots through getImportedState or computeChanges and cast them, so every cast holds only
 * because the factory methods here create these inner types. findRecord returns the source model
 * held by the base class instead of the project lookup used by BaseSource.findRecord.
 */
package com.dradara.project.model;

import com.dradara.project.Project;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.sdk.ITelemigerSource;

public final class TelemigerSource extends ImportedSource implements ITelemigerSource {

    public TelemigerSource(Project project, FolderSource parent, TelemigerSourceModel entry) {
        super(project, parent, entry);
    }

    private TelemigerSourceModel getSourceData() {
        return (TelemigerSourceModel) super.getSourceModel();
    }

    @Override
    protected final ItemState initState() {
        return new TelemigerState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState sinceState, ItemState toState) {
        // The casts assume both snapshots were created by initState here; a snapshot from another
        // source type throws ClassCastException.
        return new TelemigerChanges((TelemigerState) sinceState, (TelemigerState) toState);
    }

    private TelemigerState getStateSnapshot() {
        return (TelemigerState) super.getImportedState();
    }

    private TelemigerChanges changesBetween(ItemState sinceState, ItemState toState) {
        // Calls the superclass implementation directly, so the computeChanges override below,
        // getSourceChanges and getChanges can all route through here without calling back into
        // themselves.
        return (TelemigerChanges) super.computeChanges(sinceState, toState);
    }

    //region ImportedSource
    @Override
    public final ImportedChanges computeChanges(ItemState sinceState, ItemState toState) {
        return changesBetween(sinceState, toState);
    }

    @Override
    public final BaseSource.SourceChanges getSourceChanges(ItemState sinceState, ItemState toState) {
        return changesBetween(sinceState, toState);
    }

    @Override
    public final BaseSource.SourceState getSourceState() {
        return (TelemigerState) super.getImportedState();
    }

    @Override
    public final MediaFile findRecord() {
        // Returns the held model rather than looking the record up in the project by id.
        return (TelemigerSourceModel) super.getSourceModel();
    }

    @Override
    public final TelemigerState getState() {
        return (TelemigerState) super.getImportedState();
    }

    @Override
    public final ItemChanges getChanges(ItemState sinceState, ItemState toState) {
        return changesBetween(sinceState, toState);
    }
    //endregion

    public final class TelemigerState extends ImportedState {
        /**
         * Created by initState; it captures nothing beyond what ImportedState already holds.
         */
        protected TelemigerState() {
        }

        private TelemigerSource getTelemigerOwner() {
            return (TelemigerSource) super.getOwner();
        }

        @Override
        public final TelemigerSource getOwner() {
            return (TelemigerSource) super.getOwner();
        }
    }

    public final class TelemigerChanges extends ImportedChanges {

        /**
         * Adds no fields of its own, so change detection comes entirely from ImportedChanges.
         */
        public TelemigerChanges(TelemigerState currState, TelemigerState lastState) {
            super(currState, lastState);
        }

    }
}
