package com.dradara.layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.dradara.clip.ClipState;
import com.dradara.fit.FitMode;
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
 * Top-level layer of a clip: hosts the child layers, the selection tool,
 * the player state and an optional checkerboard background.
 */
public class Mixel extends Layer {

    public static final String NAME = "mixel";
    /**
     * JSON key holding the player state.
     */
    public static final String PLAYER_KEY = "player";

    /**
     * Whether a checkerboard is drawn behind the content.
     */
    private final BooleanState visibleBackground = new BooleanState(false);

    private UnitHandle tool = null;

    /**
     * A single instance is needed so that setTool can remove the same callback it added.
     */
    private final StateChangeCallback stateChangeCallback = event -> syncToolPosition();

    /**
     * Guards getState and the two-argument getMixelChanges; the one-argument getMixelChanges does
     * not take it.
     */
    private final Object lock = new Object();

    protected Mixel(ClipState clip) {
        super(clip, NAME);

        // Size follows the clip's output size.
        getSize().set(clip.getOutputSize());
        // The child-state and group calls set which child states belong to the mixel state and to
        // the "saveable" group.
        addChildState(visibleBackground);

        undefineChildStateGroup("saveable", getPositionInParent());

        // When the size changes, every child layer that has a maket re-lays itself out for the new size.
        getSize().addStateChangeCallback(event -> {
            Size s = getSize();
            // Indexed access reads getChilds() on every iteration, so the loop sees the list as it
            // stands at each step.
            for (int i = 0; i < getChilds().size(); i++) {
                Layer child = (Layer) getChilds().get(i);
                FitMode maket = child.getLayerMaket();
                if (maket != null) {
                    maket.apply(child, s);
                }
            }
        });
    }

    /**
     * Reflows every child layer that has a maket for the current size.
     */
    private void relayoutChildren() {
        Size s = getSize();
        for (int i = 0; i < getChilds().size(); i++) {
            Layer child = (Layer) getChilds().get(i);
            FitMode maket = child.getLayerMaket();
            if (maket != null) {
                maket.apply(child, s);
            }
        }
    }

    public BooleanState getVisibleBackground() {
        return visibleBackground;
    }

    @Override
    public final JSONObject toJSONWithMaket(boolean clean) {
        JSONObject obj = super.toJSONWithMaket(clean);
        if (!clean)
            obj.put(PLAYER_KEY, getPlayer().toJSON());
        return obj;
    }

    @Override
    public final void fromJSONWithMaket(JSONObject json, boolean showDependent) {
        super.fromJSONWithMaket(json, showDependent);
        if (json.has(PLAYER_KEY))
            getPlayer().fromJSON(json.getJSONObject(PLAYER_KEY));
    }

    private UnitHandle getTool() {
        return tool;
    }

    /**
     * The tool's current target.
     *
     * @return the tool's target, or {@code null} when no tool is attached
     */
    private VisibleUnit getToolSelectedUnit() {
        return tool == null ? null : tool.getSelectedUnit();
    }

    private void detachTool() {
        setParent(null);
    }

    /**
     * Compute tool position in local mixel coordinates by walking the ancestor chain and summing positional offsets.
     */
    private Point computeAbsolutePosition(VisibleUnit node) {
        // The walk stops at this mixel and not at any outer container.
        Point localPosition = new Point();
        VisibleUnit current = node;
        while (true) {
            Point child = current.getPositionInParent();
            localPosition.setX(localPosition.getX() + child.getX());
            localPosition.setY(localPosition.getY() + child.getY());
            VisibleUnit parent = current.getParent();
            if (parent == null || current == this) {
                break;
            }
            current = parent;
        }
        // The walk sums every offset, including this mixel's own position; subtracting it gives
        // coordinates relative to this mixel.
        return localPosition.minus(getPositionInParent());
    }

    /**
     * Push the selected unit's position and size into the tool.
     */
    private void syncToolPosition() {
        if (tool == null) {
            return;
        }
        VisibleUnit unit = tool.getSelectedUnit();
        // Runs whenever the selected unit's position or size changes, so the tool keeps covering
        // it.
        Point localPosition = computeAbsolutePosition(unit);
        tool.getPositionInParent().set(localPosition);
        tool.getSize().set(unit.getSize());
    }

    /**
     * Attach or detach a tool and keep it synchronized with the selected unit.
     *
     * @param selector the current selection; {@code this} or null detaches the tool
     */
    public final void setTool(VisibleUnit selector) {
        // Selecting the mixel itself counts as clearing the selection.
        if (selector == this) {
            selector = null;
        }
        // This compares a unit with a handle and only matches when both are null.
        if (tool == selector) {
            return;
        }
        // Detach from previous unit
        if (tool != null) {
            tool.getSelectedUnit().getPositionInParent().removeStateChangeCallback(stateChangeCallback);
            tool.getSelectedUnit().getSize().removeStateChangeCallback(stateChangeCallback);
        }
        // Remove old tool
        if (selector == null) {
            tool = null;
        } else {
            if (selector.equals(tool)) {
                return;
            }
            if (selector instanceof Layer layer) {
                tool = new LayerSelector(layer);
            } else if (selector instanceof ImageFigure figure) {
                tool = new FigureSelector(figure);
            } else {
                // Other unit kinds get no tool; the early return also skips updateSession.
                tool = null;
                return;
            }
            // Set a callback for changing the size and position of the Unit.
            tool.getSelectedUnit().getPositionInParent().addStateChangeCallback(stateChangeCallback);
            tool.getSelectedUnit().getSize().addStateChangeCallback(stateChangeCallback);
            // Aligns the tool at once instead of waiting for the first change event.
            syncToolPosition();
        }
        updateSession();
    }

    @Override
    protected final void resetMouse() {
        super.resetMouse();
        if (tool != null) {
            tool.resetMouse();
        }
    }

    /**
     * Updates the mouse position, hit-tests the tool and the child layers and
     * restores their mouse-enter flags.
     *
     * @param mPnt mouse position in user-space coordinates
     * @return the layer under the mouse, or {@code null}
     */
    public final Layer findMouseRegion(Point mPnt) {
        // Refreshes this mixel's mouse position first, because the tool reads it next.
        containsPoint(mPnt);
        if (tool != null) {
            tool.containsPoint(getMousePosition());
        }
        Layer toolLayer = null;
        if (tool != null) {
            toolLayer = tool.findMouseOwner();
        }
        Layer ownerLayer = super.findMouseOwner();
        // Hit-testing sets enter flags along the way; everything is cleared and only the two
        // winners are marked again.
        resetMouse();
        // Restore enter state
        if (toolLayer != null) {
            toolLayer.getIsMouseEnter().set(true);
        }
        if (ownerLayer != null) {
            ownerLayer.getIsMouseEnter().set(true);
        }
        // A hit on the tool is flagged, but only the content layer is returned.
        return ownerLayer;
    }

    /** Grid tile size for the background checkerboard. */
    private static final int GRID_SIZE = 8;
    /** Checkerboard colors. */
    private static final Color GRID_LIGHT = Color.decode("#999999");
    private static final Color GRID_DARK = Color.decode("#666666");

    @Override
    protected final BufferedImage renderImage(LayerItem layerItem) {

      MixelState state = ((MixelRender) layerItem).<MixelState>getState();

        Size layerSize = state.sizeState.scale(state.scaleState);

       var width = layerSize.getIntWidth();
       var height = layerSize.getIntHeight();

        BufferedImage backgroundImg = createImage(width, height);

        if (state.visibleBackgroundState.value) {
            // Checkerboard background; each column starts with the opposite color of the previous one.
            Graphics2D g = backgroundImg.createGraphics();
            boolean horizontalOffset = false;
            // Loops run one tile past each edge so partial tiles at the border are filled.
            for (int x = 0; x < width + GRID_SIZE; x += GRID_SIZE) {
                // Flipping per column and again per row gives the checkerboard: the tile at (0,0)
                // is dark and the one at (8,0) is light.
                horizontalOffset = !horizontalOffset;
                boolean offset = horizontalOffset;
                for (int y = 0; y < height + GRID_SIZE; y += GRID_SIZE) {
                    offset = !offset;
                    g.setColor(offset ? GRID_LIGHT : GRID_DARK);
                    g.fillRect(x, y, GRID_SIZE, GRID_SIZE);
                }
            }
            g.dispose();
        }
        return backgroundImg;
    }

    @Override
    public final void ensureImage(UnitItem item) {
        super.ensureImage(item);
        MixelRender mItem = (MixelRender) item;
        MixelState state = mItem.getState();

        BufferedImage image = mItem.getImage();
        if (image == null) {
            return;
        }
        // The tool frame is painted onto the mixel image after the base render, so it appears
        // above the content.
        if (mItem.toolRender != null) {
            paintEffect(mItem.toolRender, image);
        }
    }

    /**
     * Renders this mixel and returns the resulting image.
     */
    public final BufferedImage makeDefaultName() {
        UnitItem item = getRender(null);
        ensureImage(item);
        return item.getImage();
    }


    /**
     * Resize this unit to fill the bounding box proportionally and center it on canvas.
     *
     * @param boundWidth  the target bounding box width
     * @param boundHeight the target bounding box height
     */
    public final void fitToBounds(double boundWidth, double boundHeight) {
        // Bounds rejected by isBad with threshold 5.0 leave scale and position unchanged.
        if (ScalableSize.isBad(boundWidth, boundHeight, 5.0)) {
            return;
        }

        Size originalSize = getSize();

        // Compute the scaled size that fits within the given dimensions.
        Size fitSize = new AspectRatio(originalSize, true).in(boundWidth, boundHeight);

        // Derive the uniform scale that was applied.
        double scale = ScalableSize.calculate(originalSize, fitSize);
        getScale().set(scale);

        // Offset this unit so it is placed at the center of the canvas.
        Size scaledSize = getSize().scale(scale);
        double scaledWidth = scaledSize.getWidth();
        double scaledHeight = scaledSize.getHeight();

        // Example: bounds 100x100 with a scaled size of 100x50 give an offset of (0, 25).
        Point offsetDistance = new Point(
            (boundWidth / 2) - (scaledWidth / 2),
            (boundHeight / 2) - (scaledHeight / 2)
        );
        // The offset is in scaled coordinates; the position is stored unscaled.
        Point center = offsetDistance.unscale(scale);
        // The offset divided by the scale, e.g. (0, 25) at scale 0.5 becomes (0, 50).
        getPositionInParent().set(center);
    }

    /**
     * Fits this unit into the given size.
     *
     * @param size the target size
     */
    private void layoutIn(Size size) {
        this.fitToBounds(size.getWidth(), size.getHeight());
    }

    /**
     * Computes the layout that would fit this unit centered into the target size,
     * without modifying the current state.
     */
    private ScalableLayout computeFitLayout(Size targetSize) {

        double targetWidth = targetSize.getWidth();
        double targetHeight = targetSize.getHeight();
        Size originalSize = getSize();

        ScalableLayout scalableLayout = new ScalableLayout();
        scalableLayout.set(originalSize);

        // Bad targets return the unscaled layout at its original size.
        if (ScalableSize.isBad(targetWidth, targetHeight, 5.0)) {
            return scalableLayout;
        }
        // Step 1: compute the scaled size that fits within the target bounds.
        var internallySized = new AspectRatio(originalSize, true).in(targetWidth, targetHeight);

        // Step 2: derive the scale factor.
        var calculateScale = ScalableSize.calculate(originalSize, internallySized);

        // Step 3: apply the scale and center the layout on the target canvas.
        scalableLayout.scaleThis(calculateScale);
        // This position is not unscaled, unlike the one in fitToBounds.
        scalableLayout.getPosition().set((targetWidth / 2) - (internallySized.getWidth() / 2),
                (targetHeight / 2) - (internallySized.getHeight() / 2)
        );
        return scalableLayout;
    }

    /**
     * Remove the selection tool, all figures and all child layers.
     */
    public final void clearAll() {
        // Done first so the tool callbacks come off the selected unit before children are removed.
        setTool((VisibleUnit) null);
        getFigures().removeAll();
        getChilds().removeAll();
    }

    private MixelState newState() {
        return new MixelState();
    }

    /**
     * Diff two states of this Mixel into a {@link MixelChanges}.
     *
     * @param prevState the previous state
     * @param currState the current state
     * @return the diff object describing what changed between the two states
     */
    private MixelChanges createChanges(State.ItemState prevState, State.ItemState currState) {
        return new MixelChanges((MixelState) prevState, (MixelState) currState);
    }

    /**
     * Create a {@link MixelRender} from the given changes and the previous render.
     *
     * @param changes  the state diff
     * @param prevItem the previous render
     * @return a new Render
     */
    @Override
    protected final VisibleUnitItem createItem(UnitChanges changes, UnitItem prevItem) {
        return new MixelRender(changes, prevItem);
    }

    @Override
    public MixelState getState() {
        synchronized (lock) {
            return (MixelState) super.getState();
        }
    }

    public final MixelChanges getMixelChanges(State.ItemState prevState, State.ItemState currState) {
        synchronized (lock) {
            return (MixelChanges) super.getChanges(prevState, currState);
        }
    }

    public final MixelChanges getMixelChanges(State.ItemState currState) {
        return (MixelChanges) super.getChanges(currState);
    }

    public final MixelRender getRender(UnitItem prevItem) {
        return (MixelRender) super.getItem(prevItem);
    }

    @Override
    public final VisibleUnitItem getItem(UnitItem prevItem) {
        return getRender(prevItem);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState currState) {
        return this.getMixelChanges(currState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState prevState, State.ItemState currState) {
        return this.getMixelChanges(prevState, currState);
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState currState) {
        return new MixelChanges((MixelState) prevState, (MixelState) currState);
    }

    @Override
    protected State.ItemState initState() {
        return new MixelState();
    }

    /**
     * Snapshot of the mixel state, including background visibility and the tool state.
     */
    public class MixelState extends LayerState {

        public final BooleanState.BooleanStateState visibleBackgroundState;

        public final UnitHandle.UnitHandleState toolState;

        protected MixelState() {
            super();
            visibleBackgroundState = getVisibleBackground().getState();

            if (getTool() == null) {
                toolState = null;
            } else {
                // Snapshots the tool state along with the mixel; with no tool it stays null and no
                // tool diff is made.
                toolState = getTool().getState();
            }
        }
    }

    /**
     * State delta computed by diffing two {@link MixelState} instances.
     */
    public final class MixelChanges extends LayerChanges {

        public final BooleanState.BooleanStateChanges visibilityChanges;

        public final UnitHandle.UnitHandleChanges toolChanges;

        public final boolean isSelectedUnitChanged;

        protected MixelChanges(MixelState prevState, MixelState currState) {
            super(prevState, currState);
            this.visibilityChanges = getVisibleBackground().getChanges(prevState.visibleBackgroundState, currState.visibleBackgroundState);

            if (getTool() == null || currState.toolState == null || prevState.toolState == null) {
                toolChanges = null;
            } else {
                toolChanges = getTool().diffStates(prevState.toolState, currState.toolState);
            }

            // Compares the live tool's target with the one stored in the current snapshot, not
            // with the previous snapshot.
            VisibleUnit prevSelectedUnit = getToolSelectedUnit();
            VisibleUnit currSelectedUnit = currState.toolState == null ? null : currState.toolState.getOwner().getSelectedUnit();
            this.isSelectedUnitChanged = !ObjectUtils.equal(prevSelectedUnit, currSelectedUnit);
        }

        @Override
        public final boolean isInitial() {
            return super.isInitial() || visibilityChanges.hasChanged();
        }

        @Override
        public final boolean hasChanged() {
            if (toolChanges != null && toolChanges.hasChanged()) {
                return true;
            }
            return super.hasChanged() || isSelectedUnitChanged;
        }
    }

    /**
     * Render item of the mixel, carrying the tool's render item.
     */
    public final class MixelRender extends LayerItem {

        public final UnitHandle.UnitHandleItem toolRender;

        public MixelRender(UnitChanges changes, UnitItem prevItem) {
            super(changes, prevItem);
            MixelState state = (MixelState) changes.getCurrState();
            MixelRender prevRender = (MixelRender) prevItem;

            // With no previous render there is no tool item to build on, so the tool frame first
            // appears on the next render.
            if (prevItem == null || state.toolState == null) {
                toolRender = null;
            } else {
                toolRender = state.toolState.getOwner().createHandleItem(prevRender.toolRender);
            }
        }

        @Override
        public final MixelState getState() {
            return (MixelState) super.getState();
        }
    }

}
