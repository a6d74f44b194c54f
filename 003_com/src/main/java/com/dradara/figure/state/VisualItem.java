package com.dradara.figure.state;

import com.dradara.layer.Player;
import com.dradara.layer.Unit;

import org.cydebex.core.state.Transparency;
import org.cydebex.core.state.Visible;
import org.json.JSONObject;

/**
 * Base class for timeline items that carry a visibility flag and a transparency.
 *
 * <p>Both states belong to the {@code "saveable"} group and are stored in the item's JSON.
 * An invisible item is not rendered.</p>
 */
public abstract class VisualItem extends Unit {

    /**
     * These two keys hold the visible and transparency sub-objects in the item's JSON.
     */
    public static final String VISIBLE_KEY = "visible";
    public static final String TRANSPARENCY_KEY = "transparency";

    /** Visibility flag. */
    private final Visible visible = new Visible(true);

    /** Transparency of the item. */
    private final Transparency transparency = new Transparency();

    protected VisualItem(Player timeline, String typeName) {
        super(timeline, typeName);

        this.addChildState(visible, transparency);
        // Groups both states as "saveable"; subclasses such as MixelState may take other states
        // out of the group.
        this.defineChildStateGroup("saveable", visible, transparency);
    }

    /**
     * Gets the parent visual item in the chain.
     *
     * @return parent visual item or null if this is the last visual item
     */
    @Override
    public VisualItem getParent() {
        // The cast assumes every node in the chain is a VisualItem.
        return (VisualItem) super.getParent();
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
    protected final boolean isRenderable(UnitItem b) {
        // The base checks run first; an item that fails them is not rendered, whatever its
        // visibility.
        if (!super.isRenderable(b))
            return false;

        VisualItemState state = (VisualItemState) b.getState();

        // Visibility is read from the render's snapshot, not the live flag, so a render matches
        // the state it was built from.
        return state.visibleState.value;
    }

    @Override
    public VisualItemState getState() {
        return (VisualItemState) super.getState();
    }

    @Override
    public JSONObject toJSONWithMaket(boolean undoRedo) {
        // Both keys are written whether or not this is an undo/redo save.
        JSONObject json = super.toJSONWithMaket(undoRedo);

        json.put(VISIBLE_KEY, visible.toJSON());
        json.put(TRANSPARENCY_KEY, transparency.toJSON());

        return json;
    }

    @Override
    public void fromJSONWithMaket(JSONObject json, boolean undoRedo) {
        super.fromJSONWithMaket(json, undoRedo);

        // Each key is optional; a missing one leaves that state as it is.
        if (json.has(VISIBLE_KEY)) {
            visible.fromJSON(json.getJSONObject(VISIBLE_KEY));
        }

        if (json.has(TRANSPARENCY_KEY)) {
            transparency.fromJSON(json.getJSONObject(TRANSPARENCY_KEY));
        }
    }

    /**
     * {@link UnitState} extended with the visibility and transparency snapshots.
     */
    public abstract class VisualItemState extends UnitState {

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
     * {@link UnitChanges} extended with visibility and transparency changes.
     */
    public abstract class VisualItemChanges extends UnitChanges {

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
     * {@link UnitItem} for visual items.
     */
    public abstract class VisualRender extends UnitItem {

        /**
         * Creates a visual render.
         *
         * @param after changes for the current node
         * @param previous render of the previous generation, or null
         */
        protected VisualRender(UnitChanges after, UnitItem previous) {
            super(after, previous);
        }
    }
}
