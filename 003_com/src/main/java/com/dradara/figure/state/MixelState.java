package com.dradara.figure.state;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.dradara.fit.FitMode;
import com.dradara.clip.ClipState;
import com.dradara.layer.Layer;
import com.dradara.layer.Unit;
import com.dradara.layer.UnitHandle;
import com.dradara.layer.VisibleUnit;
import org.cydebex.core.state.AspectRatio;
import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.Point;
import org.cydebex.core.state.ScalableLayout;
import org.cydebex.core.state.ScalableSize;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeCallback;
import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

/**
 * Editor item that hosts a {@link UnitHandle} source and can draw a checkerboard background.
 *
 * <p>The size follows the timeline size it was created with; child editors with a
 * {@link FitMode} are refitted whenever the size changes.</p>
 */
public class MixelState extends Layer {

    /**
     * Type name handed to the Editor constructor to identify this item kind.
     */
    public static final String TYPE = "mixel";

    /** Key under which the timeline state is stored in the JSON payload. */
    public static final String PLAYER_KEY = "player";

    private static final Color LIGHT_GRID = Color.decode("#999999");
    private static final Color DARK_GRID = Color.decode("#666666");
    private static final int GRID_SIZE = 8;

    /**
     * Starts false, so a new mixel draws no checkerboard until the flag is turned on.
     */
    private final BooleanState enabled = new BooleanState(false);
    /** The clip source; {@code null} when the mixel is empty. */
    private UnitHandle source;
    /**
     * Listener that copies the clip root's offset and size onto the clip source.
     */
    private final StateChangeCallback positionListener = event -> {
        // Registered on both the root position and the root size, so a move or a resize of the
        // root recomputes the source offset and size.
        syncSource();
    };
    /**
     * Guards the snapshot and diff calls below so that both use the same monitor.
     */
    private final Object lock = new Object();

    /**
     * Creates a mixel bound to the given timeline context.
     *
     * @param context the timeline state that owns this mixel
     */
    protected MixelState(ClipState context) {
        // The timeline context is passed up as the owner and TYPE as the type name.
        super(context, TYPE);
        // Copies the context size once; later changes to the context size are not followed here.
        getSize().set(context.getOutputSize());
        // Registers the enabled flag as a child state so it takes part in snapshots.
        addChildState(enabled);
        // Takes the position out of the "saveable" group, so the mixel position is not stored with
        // the saveable states.
        undefineChildStateGroup("saveable", getPositionInParent());

        // Every size change refits the children, including the size copied in just above, because
        // the callback is only added after that copy.
        getSize().addStateChangeCallback(event -> resizeChildren());
    }

    /**
     * Applies the fit mode of every child editor (see {@link Layer#getLayerMaket()}) to this mixel's size.
     */
    private void resizeChildren() {
        Size editorSize = getSize();
        for (int i = 0; i < getChilds().size(); i++) {
            // The cast assumes every child is an Editor; any other child type would throw
            // ClassCastException.
            Layer chEditor = (Layer) getChilds().get(i);

            FitMode fitMode = chEditor.getLayerMaket();
            // Children without a fit mode keep their own size and position.
            if (fitMode != null) {
                fitMode.apply(chEditor, editorSize);
            }
        }
    }

    /** The boolean state that controls whether the checkerboard background is drawn. */
    public final BooleanState getEnabled() {
        return enabled;
    }

    // -----------------------------------------------------------------------
    // JSON (de)-serialization
    // -----------------------------------------------------------------------

    @Override
    public final JSONObject toJSONWithMaket(boolean redo) {
        JSONObject json = super.toJSONWithMaket(redo);

        // The timeline payload is written only for a non-redo save, so undo/redo snapshots leave
        // the timeline speed out.
        if (!redo) {
            json.put(PLAYER_KEY, getPlayer().toJSON());
        }
        return json;
    }

    @Override
    public final void fromJSONWithMaket(JSONObject json, boolean redo) {
        super.fromJSONWithMaket(json, redo);

        // The key is optional, so a redo payload, which has no "player" entry, leaves the timeline
        // untouched.
        if (json.has(PLAYER_KEY)) {
            getPlayer().fromJSON(json.getJSONObject(PLAYER_KEY));
        }
    }

    // -----------------------------------------------------------------------
    // Source management
    // -----------------------------------------------------------------------

    /**
     * Returns the current clip source, or {@code null} if the mixel has no source clip.
     *
     * @return clip or null
     */
    private UnitHandle getSource() {
        return source;
    }

    /**
     * Returns the root item of the current source, or {@code null} if there is no source.
     *
     * @return root visual item
     */
    private VisibleUnit getSourceRoot() {
        return source == null ? null : source.getSelectedUnit();
    }

    /**
     * Clears the focused editor.
     */
    private void clearFocus() {
        setParent(null);
    }

    // -----------------------------------------------------------------------
    // Position synchronisation
    // -----------------------------------------------------------------------

    /**
     * Clears the focused editor, sums the positions along the chain that starts at
     * {@code rootItem} and returns the sum relative to this mixel's position.
     *
     * @param rootItem clip root item
     * @return the offset of the chain relative to this mixel
     */
    private Point computeOffset(VisibleUnit rootItem) {
        // The walk stops at this mixel and not at any outer container.
        Point itemPosition = new Point();
        VisibleUnit currentItem = rootItem;
        // A do-while, so the root itself is always counted; rootItem must not be null. Example:
        // positions (10,5) then (3,2) with the mixel at (4,4) give (9,3).
        do {
            Point p = currentItem.getPositionInParent();
            itemPosition.setX(itemPosition.getX() + p.getX());
            itemPosition.setY(itemPosition.getY() + p.getY());
        } while (currentItem != this && (currentItem = currentItem.getParent()) != null);

        return itemPosition.minus(getPositionInParent());
    }

    /**
     * Copies the offset of the clip's root item and its size onto the clip source.
     */
    private void syncSource() {
        // An empty mixel has nothing to sync.
        if (source == null) return;

        VisibleUnit rootItem = source.getSelectedUnit();
        Point newPoint = computeOffset(rootItem);

        // Position is written before size, so a listener on the source sees the new offset first.
        source.getPositionInParent().set(newPoint);
        source.getSize().set(rootItem.getSize());
    }

    /**
     * Removes the position change listener from the current source and drops the source.
     */
    private void unsubscribeSource() {
        if (source == null) return;
        if (source != null) {
            // Both callbacks are removed because positionListener was registered on both the
            // position and the size of the root.
            source.getSelectedUnit().getPositionInParent().removeStateChangeCallback(positionListener);
            source.getSelectedUnit().getSize().removeStateChangeCallback(positionListener);
        }
        // The source is dropped only after its listeners are removed, while its root can still be
        // reached.
        source = null;
        updateSession();
    }

    // -----------------------------------------------------------------------
    // StateContext overrides
    // -----------------------------------------------------------------------

    @Override
    protected final void resetMouse() {
        super.resetMouse();
        // Resets the source as well, so hit and selection state on the source is cleared together
        // with this mixel's.
        if (source != null) source.reset();
    }

    /**
     * Hit-tests the given position on the source and on this mixel, marks both hits as
     * selected and returns this mixel's hit.
     *
     * @param absPosition position to test
     * @return the editor hit on this mixel, or null
     */
    private Layer selectAt(Point absPosition) {
        // The hit point is set on this mixel first, so the source receives the same point through
        // getHitPoint().
        containsPoint(absPosition);

        if (source != null) {
            source.containsPoint(getMousePosition());
        }

        Layer selectable = null;
        if (source != null) {
            selectable = source.findMouseOwner();
        }
        // Both hits are found before reset() runs, because reset() clears the hit state they
        // depend on.
        Layer meSelect = super.findMouseOwner();

        // Clears the previous selection on both items before the new hits are marked.
        resetMouse();

        if (selectable != null) {
            selectable.getIsMouseEnter().set(true);
        }

        if (meSelect != null) {
            meSelect.getIsMouseEnter().set(true);
        }

        return meSelect;
    }

    // -----------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------

    @Override
    protected final BufferedImage renderImage(LayerItem s) {
        MixelItemState state = ((MixelRender) s).getMixelState();

        // Works from the snapshot size and scale, not the live state, so rendering is independent
        // of later edits.
        Size size = state.sizeState.scale(state.scaleState);
        int width = size.getIntWidth();
        int height = size.getIntHeight();

        BufferedImage image = Unit.createImage(width, height);

        if (state.enabledState.value) {
            Graphics2D g2 = image.createGraphics();

            // Each column starts with the opposite colour of the previous one.
            int col = 0;
            // Drawing goes up to one cell past the edge so partial cells at the right and bottom
            // are covered. Example: width 20 gives columns at 0, 8, 16 and 24.
            for (int posX = 0; posX < width + GRID_SIZE; posX += GRID_SIZE) {
                // The first column flips from 0 to 1 before use, so column 0 starts with its own
                // row pattern.
                col = col == 0 ? 1 : 0;
                // Each row counter starts from the column value, so neighbouring columns are out
                // of phase and form a checkerboard.
                int row = col;
                for (int posY = 0; posY < height + GRID_SIZE; posY += GRID_SIZE) {
                    row = row == 0 ? 1 : 0;

                    g2.setColor(row != 0 ? LIGHT_GRID : DARK_GRID);
                    g2.fillRect(posX, posY, GRID_SIZE, GRID_SIZE);
                }
            }

            // Releases the graphics context; the image stays filled.
            g2.dispose();
        }

        return image;
    }

    // -----------------------------------------------------------------------
    // Paint
    // -----------------------------------------------------------------------

    // Paints this node, then the clip source's render onto the resulting image.
    @Override
    public final void ensureImage(UnitItem b) {
        // The base paint runs first, so the clip is drawn over this node's own image and its
        // checkerboard.
        super.ensureImage(b);

        MixelRender mixelRender = (MixelRender) b;
        MixelItemState mixelState = mixelRender.getMixelState();

        BufferedImage image = mixelRender.getImage();
        // With no image there is nothing to paint the clip onto.
        if (image == null) return;

        // clipRender is null when there is no source.
        if (mixelRender.clipRender != null) {
            paintEffect(mixelRender.clipRender, image);
        }
    }

    /**
     * Paints a fresh render of this mixel and returns the resulting image.
     */
    private BufferedImage renderImage() {
        // Passing no previous render builds a fresh one, including a fresh clip render when there
        // is a source.
        UnitItem dummy = createMixelRender(null);
        ensureImage(dummy);
        return dummy.getImage();
    }

    // -----------------------------------------------------------------------
    // Resize
    // -----------------------------------------------------------------------

    /**
     * Scales the mixel to fit within {@code width x height} while preserving its
     * aspect ratio. The position is adjusted so the mixel stays centred.
     *
     * @param width  available width
     * @param height available height
     */
    private void fitToSize(double width, double height) {
        // Sizes rejected by isBad with threshold 5 leave the scale and position unchanged.
        if (ScalableSize.isBad(width, height, 5)) {
            return;
        }
        Size size = getSize();
        // The aspect ratio comes from the current size, so the fitted size keeps its proportions.
        AspectRatio asp = new AspectRatio(size, true);
        Size newSize = asp.in(width, height);
        double scaling = ScalableSize.calculate(size, newSize);
        // The scale is stored on the timeline, not on this mixel.
        getPlayer().getScale().set(scaling);

        Size real = getSize().scale(scaling);
        double realWidth = real.getWidth();
        double realHeight = real.getHeight();
        // Centres the scaled box in the frame. Example: frame 200x100 and scaled size 100x100 give
        // offset (50,0).
        Point offset = new Point(width / 2 - realWidth / 2, height / 2 - realHeight / 2);
        // The offset is unscaled because the position is kept in unscaled units while the scale is
        // applied on the timeline.
        Point newPosition = offset.unscale(scaling);
        getPositionInParent().set(newPosition);
    }

    /**
     * Scales and centres this mixel to fit within {@code frameSize},
     * preserving its aspect ratio.
     *
     * @param frameSize target frame size
     */
    private void fitToBounds(Size frameSize) {
        double frameWidth = frameSize.getWidth();
        double frameHeight = frameSize.getHeight();
        fitToSize(frameWidth, frameHeight);
    }

    /**
     * Returns the layout that fits this mixel into {@code frameSize} without changing state.
     */
    private ScalableLayout layoutFor(Size frameSize) {
        double width = frameSize.getWidth();
        double height = frameSize.getHeight();
        Size size = this.getSize();

        ScalableLayout layout = new ScalableLayout();
        layout.set(size);
        // Bad frame sizes return the layout at the current, unscaled size.
        if (ScalableSize.isBad(width, height, 5)) {
            return layout;
        }
        AspectRatio asp = new AspectRatio(size, true);
        Size newSize = asp.in(width, height);
        double scaling = ScalableSize.calculate(size, newSize);
        layout.scaleThis(scaling);
        // Unlike fitToSize, the centring offset stays in frame units and is not unscaled.
        layout.getPosition().set(width / 2 - newSize.getWidth() / 2, height / 2 - newSize.getHeight() / 2);
        return layout;
    }

    // -----------------------------------------------------------------------
    // Clear
    // -----------------------------------------------------------------------

    /**
     * Removes the clip source from this mixel and clears both child lists.
     */
    public final void clear() {
        // Same unsubscribe steps as unsubscribeSource, followed by removal of all elements and
        // children.
        if (source != null) {
            if (this.source != null) {
                this.source.getSelectedUnit().getPositionInParent().removeStateChangeCallback(this.positionListener);
                this.source.getSelectedUnit().getSize().removeStateChangeCallback(this.positionListener);
            }
            this.source = null;
            updateSession();
        }
        // Elements are removed before children.
        getFigures().removeAll();
        getChilds().removeAll();
    }

    // -----------------------------------------------------------------------
    // Casting
    // -----------------------------------------------------------------------

    private MixelItemState newState() {
        return new MixelItemState();
    }

    private MixelItemChanges newChanges(State.ItemState before, State.ItemState after) {
        // Both casts assume mixel snapshots; any other state type throws ClassCastException.
        return new MixelItemChanges((MixelItemState) before, (MixelItemState) after);
    }

    @Override
    protected final UnitItem createItem(UnitChanges ch, UnitItem previous) {
        return new MixelRender(ch, previous);
    }

    /**
     * Returns the snapshot of the current mixel item state.
     *
     * @return snapshot
     */
    private MixelItemState stateSnapshot() {
        // The snapshot is taken under the lock so it does not interleave with changesBetween.
        synchronized (lock) {
            return (MixelItemState) super.getState();
        }
    }

    /**
     * Computes the typed changes between two mixel snapshots.
     *
     * @param before previous snapshot
     * @param after current snapshot
     * @return typed changes
     */
    private MixelItemChanges changesBetween(State.ItemState before, State.ItemState after) {
        synchronized (lock) {
            return (MixelItemChanges) super.getChanges(before, after);
        }
    }

    /**
     * Computes the typed changes for the given snapshot.
     *
     * @param render snapshot
     * @return typed changes
     */
    private MixelItemChanges changesFrom(State.ItemState render) {
        // This single-snapshot overload does not take the lock.
        return (MixelItemChanges) super.getChanges(render);
    }

    /**
     * Creates the typed render for this mixel.
     *
     * @param previous render of the previous generation, or null
     * @return typed mixel render
     */
    private MixelRender createMixelRender(UnitItem previous) {
        // The cast assumes the base createRender returns the MixelRender built by newRender.
        return (MixelRender) super.getItem(previous);
    }

    @Override
    public MixelItemState getState() {
        return stateSnapshot();
    }

    @Override
    public final UnitItem getItem(UnitItem previous) {
        return createMixelRender(previous);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState before, State.ItemState after) {
        return changesBetween(before, after);
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState before, State.ItemState after) {
        // Called by the base class to build the typed changes; the snapshots must be mixel states.
        return new MixelItemChanges((MixelItemState) before, (MixelItemState) after);
    }

    @Override
    protected State.ItemState initState() {
        // Called by the base class to build each snapshot.
        return new MixelItemState();
    }

    // -----------------------------------------------------------------------
    // MixelItemState
    // -----------------------------------------------------------------------

    public final class MixelItemState extends LayerState {

        /** Snapshot of the mixel enabled flag. */
        public final BooleanState.BooleanStateState enabledState;

        /** Source-clip snapshot, or {@code null} when the mixel is empty. */
        public final UnitHandle.UnitHandleState clipState;

        /**
         * Creates the live state snapshot for the current mixel.
         */
        protected MixelItemState() {
            super();

            this.enabledState = getEnabled().getState();
            // Snapshots the clip only when a source exists; with no source, clipState stays null.
            if (getSource() == null) clipState = null;
            else clipState = getSource().getState();
        }
    }

    // -----------------------------------------------------------------------
    // MixelItemChanges
    // -----------------------------------------------------------------------

    /**
     * Typed mixel changes.
     */
    public final class MixelItemChanges extends LayerChanges {

        /** Changes for the mixel's own enabled flag. */
        public final BooleanState.BooleanStateChanges enabledChanges;
        /** Changes of the source clip, or {@code null}. */
        public final UnitHandle.UnitHandleChanges clipChanges;

        /** Whether the source root differs between the current source and the new snapshot. */
        public final boolean parentChanged;

        /**
         * Creates typed changes between two mixel snapshots.
         *
         * @param before previous snapshot
         * @param after current snapshot
         */
        protected MixelItemChanges(MixelItemState before, MixelItemState after) {
            super(before, after);

            this.enabledChanges = getEnabled().getChanges(before.enabledState, after.enabledState);

            // Clip changes are computed only when both a current source and an after-snapshot clip
            // exist.
            if (getSource() != null && after.clipState != null) {
                clipChanges = getSource().diffStates(before.clipState, after.clipState);
            } else clipChanges = null;

            // The before side is the live source root, not the before snapshot, so this compares
            // the current source with the new one.
            VisibleUnit before1 = getSourceRoot();
            VisibleUnit after1 = after.clipState == null ? null : after.clipState.getOwner().getSelectedUnit();
            // Using a null-tolerant equality means that losing or gaining a source also counts as
            // a change.
            this.parentChanged = !ObjectUtils.equal(before1, after1);
        }

        @Override
        public final boolean isInitial() {
            // Flipping the checkerboard flag forces a re-render even when nothing else changed.
            return super.isInitial() || enabledChanges.hasChanged();
        }

        @Override
        public final boolean hasChanged() {
            // A changed source root counts as a change even when no clip state differs.
            return (clipChanges != null && clipChanges.hasChanged()) || super.hasChanged() || parentChanged;
        }

    }

    // -----------------------------------------------------------------------
    // MixelRender
    // -----------------------------------------------------------------------

    /**
     * Render for one mixel instance.
     *
     * <p>Created by {@link #createItem(UnitChanges, UnitItem)}.</p>
     */
    public final class MixelRender extends LayerItem {

        /** Render of the source clip, or {@code null}. */
        public final UnitHandle.UnitHandleItem clipRender;

        /**
         * Creates the render for the current mixel changes.
         *
         * @param changes changes for this mixel instance
         * @param previous render of the previous generation, if any
         */
        public MixelRender(UnitChanges changes, UnitItem previous) {
            super(changes, previous);

            // The cast assumes the after snapshot is a MixelItemState.
            MixelItemState state = (MixelItemState) changes.getCurrState();
            MixelRender previousRender = (MixelRender) previous;

            // The clip render is built whenever there is a clip; a first render starts without a
            // previous clip render.
            if (state.clipState != null) {
                // The cast assumes any previous render is a MixelRender; passing its clipRender
                // lets the clip reuse its earlier render.
                clipRender = state.clipState.getOwner().createHandleItem(previousRender == null ? null : previousRender.clipRender);
            } else clipRender = null;

        }

        /** Returns the typed snapshot for this render instance. */
        public final MixelItemState getMixelState() {
            // The cast assumes the item state is the MixelItemState this render was built from.
            return (MixelItemState) super.getState();
        }

    }

}
