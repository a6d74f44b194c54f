/*
 * Source node for Telemiger files that keeps all CameraStats behaviour and only narrows types:
 * getModel casts to TelemigerSourceModel, initState builds a TelemigerState and initChanges builds
 * a TelemigerChanges. newChanges, getChanges and getTypedChanges all route into createChangesImpl,
 * which calls the base newChanges and casts its result to TelemigerChanges.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.sdk.ITelemigerSource;

/**
 * Source backed by a Telemiger file.
 */
public class TelemigerSource extends CameraStats
        implements ITelemigerSource {

    public TelemigerSource(Project project, FolderSource parent, TelemigerSourceModel model) {
        super(project, parent, model);
    }

    // Runtime Model

    @Override
    public TelemigerSourceModel getModel() {
        // The cast assumes super.getModel returns a TelemigerSourceModel for this node.
        return (TelemigerSourceModel) super.getModel();
    }

    // STATE

    @Override
    protected ItemState initState() {
        // Building a TelemigerState here is what lets getState cast without failing.
        return new TelemigerState();
    }

    public class TelemigerState extends CameraStatsState {

        protected TelemigerState() {
        }

        @Override
        public TelemigerSource getOwner() {
            return (TelemigerSource) super.getOwner();
        }
    }

    public final class TelemigerChanges extends CameraStatsChanges {
        public TelemigerChanges(TelemigerState curr, TelemigerState last) {
            super(curr, last);
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState currState, ItemState lastState) {
        // The casts assume both snapshots came from getState of a TelemigerSource.
        return new TelemigerChanges((TelemigerState) currState, (TelemigerState) lastState);
    }

    private TelemigerChanges createChangesImpl(ItemState currState, ItemState lastState) {
        // Goes through the base newChanges, which must yield TelemigerChanges for this cast to
        // hold.
        return (TelemigerChanges) super.newChanges(currState, lastState);
    }

    // Final

    @Override
    public TelemigerState getState() {
        return (TelemigerState) super.getState();
    }

    @Override
    public final CameraStatsChanges newChanges(ItemState currState, ItemState lastState){
        return createChangesImpl(currState, lastState);
    }

    @Override
    public ItemChanges getChanges(ItemState currState, ItemState lastState){
        return createChangesImpl(currState, lastState);
    }

    @Override
    public final SourceChanges getTypedChanges(ItemState currState, ItemState lastState) {
        return createChangesImpl(currState, lastState);
    }
}
