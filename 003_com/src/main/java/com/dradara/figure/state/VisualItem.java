package com.dradara.figure.state;

import org.cydebex.core.state.Transparency;
import org.cydebex.core.state.Visible;
import org.json.JSONObject;

/**
 * Base class for timeline items that carry a visibility flag and a transparency.
 *
 * <p>Both states belong to the {@code "saveable"} group and are stored in the item's JSON.
 * An invisible item is not rendered.</p>
 */
public abstract class VisualItem extends StateContext {

    /**
     * These two keys hold the visible and transparency sub-objects in the item's JSON.
     */
    public static final String VISIBLE_KEY = "visible";
    public static final String TRANSPARENCY_KEY = "transparency";

    /** Visibility flag. */
    private final Visible visible = new Visible(true);

    /** Transparency of the item. */
    private final Transparency transparency = new Transparency();

    protected VisualItem(TimelineState timeline, String typeName) {
        super(timeline, typeName);

        this.addChildState(visible, transparency);
        // Groups both states as "saveable"; subclasses such as MixelState may take other states
        // out of the group.
        this.defineChildStateGroup("saveable", visible, transparency);
    }

    /**
     * Gets the next visual item in the chain.
     *
     * @return next visual item or null if this is the last visual item
     */
    @Override
    public VisualItem getNext() {
        // The cast assumes every node in the chain is a VisualItem.
        return (VisualItem) super.getNext();
    }

    /** The visibility state object. */
    public final Visible getVisible() {
        return visible;
    }

    /** The transparency state object. */
    public final Transparency getTransparency() {
        return transparency;
    }

    @Override
    protected final boolean isRendered(NodeBinding b) {
        // The base checks run first; an item that fails them is not rendered, whatever its
        // visibility.
        if (!super.isRendered(b))
            return false;

        VisualItemState state = (VisualItemState) b.getItemState();

        // Visibility is read from the render's snapshot, not the live flag, so a render matches
        // the state it was built from.
        return state.visibleState.value;
    }

    @Override
    public VisualItemState getState() {
        return (VisualItemState) super.getState();
    }

    @Override
    public JSONObject toJSON(boolean undoRedo) {
        // Both keys are written whether or not this is an undo/redo save.
        JSONObject json = super.toJSON(undoRedo);

        json.put(VISIBLE_KEY, visible.toJSON());
        json.put(TRANSPARENCY_KEY, transparency.toJSON());

        return json;
    }

    @Override
    public void fromJSON(JSONObject json, boolean undoRedo) {
        super.fromJSON(json, undoRedo);

        // Each key is optional; a missing one leaves that state as it is.
        if (json.has(VISIBLE_KEY)) {
            visible.fromJSON(json.getJSONObject(VISIBLE_KEY));
        }

        if (json.has(TRANSPARENCY_KEY)) {
            transparency.fromJSON(json.getJSONObject(TRANSPARENCY_KEY));
        }
    }

    /**
     * {@link NodeItemState} extended with the visibility and transparency snapshots.
     */
    public abstract class VisualItemState extends NodeItemState {

        /** Snapshot of the visible flag. */
        public final Visible.VisibleState visibleState;

        /** Snapshot of the transparency. */
        public final Transparency.TransparencyState transparencyState;

        /**
         * Creates the live state snapshot for the current visual item.
         */
        protected VisualItemState() {
            this.visibleState = getVisible().getState();
            this.transparencyState = getTransparency().getState();
        }
    }

    /**
     * {@link NodeChanges} extended with visibility and transparency changes.
     */
    public abstract class VisualItemChanges extends NodeChanges {

        /** Visibility delta. */
        public final Visible.VisibleChanges visibleChanges;

        /** Transparency delta. */
        public final Transparency.TransparencyChanges transparencyChanges;

        /**
         * Creates visual-item typed changes between two snapshots.
         *
         * @param before previous snapshot
         * @param after current snapshot
         */
        protected VisualItemChanges(VisualItemState before, VisualItemState after) {
            super(before, after);

            this.visibleChanges = getVisible().getChanges(before.visibleState, after.visibleState);
            this.transparencyChanges = getTransparency().getChanges(before.transparencyState, after.transparencyState);
        }

        @Override
        public boolean hasChanged() {
            // A change of visibility or transparency alone is enough to report a change.
            return super.hasChanged() || visibleChanges.hasChanged() || transparencyChanges.hasChanged();
        }
    }

    /**
     * {@link NodeBinding} for visual items.
     */
    public abstract class VisualRender extends NodeBinding {

        /**
         * Creates a visual render.
         *
         * @param after changes for the current node
         * @param previous render of the previous generation, or null
         */
        protected VisualRender(NodeChanges after, NodeBinding previous) {
            super(after, previous);
        }
    }
}
