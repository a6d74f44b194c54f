/*
 * A file source that carries a total point count and a set of zoom bit flags. Both are seeded from
 * the ZoomSource model at construction and registered as child states. Its snapshot and diff
 * classes are typed subclasses of the source ones. newChanges calls the superclass
 * getTypedChanges, and both overridden change getters route back to newChanges.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.devicestate.BitFlags;
import com.dradara.project.model.ZoomSource;

import org.cydebex.core.state.LongState;

public class CameraStats extends FileSource {
    private final LongState totalPoints;
    private final BitFlags zooms;

    public CameraStats(Project pj, FolderSource parent, ZoomSource zoom) {
        super(pj, parent, zoom);
        // The counts are read from the model attributes once, here, so this object does not follow
        // later model edits.
        this.totalPoints = new LongState(zoom.getElementCountAttr().get());
        // The model's zoom value becomes the backing long, so its bit positions can be tested with
        // hasBit.
        this.zooms = new BitFlags(zoom.getZoomsAttr().get());
        // Both fields must be assigned before they are registered as children.
        addChildState(this.totalPoints, this.zooms);
    }

    public LongState getTotalPoints() {
        return totalPoints;
    }

    public BitFlags getZooms() {
        return zooms;
    }

    @Override
    public ZoomSource getModel() {
        // Casts the model to ZoomSource, the type the constructor takes.
        return (ZoomSource) super.getModel();
    }

    @Override
    protected ItemState initState() {
        return new CameraStatsState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new CameraStatsChanges((CameraStatsState) oldState, (CameraStatsState) newState);
    }

    @Override
    public CameraStatsState getState() {
        return (CameraStatsState) super.getState();
    }

    public CameraStatsChanges newChanges(ItemState oldState, ItemState newState) {
        // This must call the superclass getTypedChanges directly. The override below routes back
        // here, so calling this.getTypedChanges would recurse without end.
        return (CameraStatsChanges) super.getTypedChanges(oldState, newState);
    }

    @Override
    public SourceChanges getTypedChanges(ItemState oldState, ItemState newState) {
        return this.newChanges(oldState, newState);
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return this.newChanges(oldState, newState);
    }

    public class CameraStatsState extends SourceState {
        protected CameraStatsState() {
            super();
        }

        @Override
        public CameraStats getOwner() {
            // Casts the superclass owner to CameraStats.
            return (CameraStats) super.getOwner();
        }
    }

    public class CameraStatsChanges extends SourceChanges {
        public CameraStatsChanges(CameraStatsState oldState, CameraStatsState newState) {
            super(oldState, newState);
        }
    }

}
