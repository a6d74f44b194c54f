/*
 * Draws the selection frame around a layer, with corner handles and a highlighted handle under the
 * mouse. LayerSelectorState builds a MouseRegionManager on first request from its own size, scale,
 * mouse-enter and mouse-position values. The manager splits the layer into nine regions and picks
 * the first one containing the mouse. renderImage reads that manager from the render item's state,
 * draws the four corner handles and then the selected region, and finishes with a layered border.
 */
package com.dradara.layer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

/**
 * Layer selection tool.
 * <p>Draws the selection frame and the corner handles around a layer.</p>
 */
public class LayerSelector extends UnitHandle<Layer> {
    /**
     * Passed to the superclass constructor as this handle's name.
     */
    public static final String NAME = "layerSelector";

    /**
     * Creates a selector for the given layer.
     *
     * @param layer the selected layer
     */
    public LayerSelector(Layer layer) {
        super(layer, NAME);
    }

    /**
     * Handle edge length in screen pixels is clamped between these bounds before it is converted
     * to layer units.
     */
    private static final int MAX_HANDLE_SIZE = 25;
    private static final int MIN_HANDLE_SIZE = 10;

    public enum HandleType {
        TOP_LEFT,
        TOP,
        TOP_RIGHT,
        RIGHT,
        BOTTOM_RIGTH,
        BOTTOM,
        BOTTOM_LEFT,
        LEFT,
        CENTER;
    }

    /**
     * Pairs a handle type with its rectangle in unscaled layer units, the same units used for the
     * mouse hit test.
     */
    public static class MouseRegion {
        private final HandleType type;
        private final Layout layout;

        public MouseRegion(HandleType type, int x, int y, int width, int height) {
            this.type = type;
            this.layout = new Layout(x, y, width, height);
        }

        public HandleType getType() {
            return type;
        }

        public Layout getLayout() {
            return layout;
        }
    }

    public static class MouseRegionManager {

        /**
         * Array order is the hit-test order; the first region containing the mouse wins.
         */
        private final MouseRegion[] regions = new MouseRegion[9];
        private final MouseRegion selected;

        public MouseRegionManager(LayerSelectorState state) {

            Size layerSize = new Size(state.sizeState);
            var width = layerSize.getWidthInt();
            var height = layerSize.getHeightInt();
            Size screenSize = state.sizeState.scale(state.scaleState);

            // Handle sizes are clamped in screen pixels, then converted back to unscaled units.
            int tSize = Math.max(Math.min(screenSize.getIntWidth() / 3, MAX_HANDLE_SIZE), MIN_HANDLE_SIZE);
            // Example for the width: a screen width of 120 gives 40, capped to 25; a screen width
            // of 24 gives 8, raised to 10. The result, divided back out of the scale, becomes top,
            // the handle width; bottom is the same rule applied to the height.
            var top = (int) state.scaleState.unscale(tSize);
            tSize = Math.max(Math.min(screenSize.getIntHeight() / 3, MAX_HANDLE_SIZE), MIN_HANDLE_SIZE);
            var bottom = (int) state.scaleState.unscale(tSize);

            // Corners are top-by-bottom boxes, edges fill the space between corners, and the
            // center takes the rest. When the layer is narrower or shorter than two handles, the
            // middle widths or heights come out zero or negative.
            regions[0] = new MouseRegion(HandleType.TOP_LEFT, 0, 0, top, bottom); // top-left
            regions[1] = new MouseRegion(HandleType.TOP, top, 0, width - top * 2, bottom); // top
            regions[2] = new MouseRegion(HandleType.TOP_RIGHT, width - top, 0, top, bottom); // top-right

            regions[3] = new MouseRegion(HandleType.RIGHT, width - top, bottom, top, height - bottom * 2); // right

            regions[4] = new MouseRegion(HandleType.BOTTOM_RIGTH, width - top, height - bottom, top, bottom); // bottom-right
            regions[5] = new MouseRegion(HandleType.BOTTOM, top, height - bottom, width - top * 2, bottom); // bottom
            regions[6] = new MouseRegion(HandleType.BOTTOM_LEFT, 0, height - bottom, top, bottom); // bottom-left

            regions[7] = new MouseRegion(HandleType.LEFT, 0, bottom, top, height - bottom * 2); // left

            regions[8] = new MouseRegion(HandleType.CENTER, top, bottom, width - top * 2, height - bottom * 2); // center

            MouseRegion selected = null;
            // Without mouse-enter, selected stays null, so no handle is highlighted; the mouse
            // position is compared directly with the unscaled region layouts.
            if (state.mouseEnterState.value) {
                var mouseX = (int) state.mousePositionState.x;
                var mouseY = (int) state.mousePositionState.y;
                for (var mr : regions) {
                    if (mr.getLayout().isEnter(mouseX, mouseY)) {
                        selected = mr;
                        break;
                    }
                }
            }
            this.selected = selected;
        }

        public MouseRegion[] getMouseRegions() {
            return regions;
        }

        public MouseRegion getSelected() {
            return selected;
        }

    }

    /**
     * Scales the region to screen pixels, then draws three nested outlines: black at inset 0 and
     * inset 2, and a ring at inset 1 that is yellow for the active handle and white otherwise.
     */
    private void drawHandle(Graphics2D g, MouseRegion region, boolean active) {

        g.setStroke(SOLID_STROKE);
        g.setColor(BLACK);

        var layout = region.getLayout().scale(getScale());

        // drawRect covers width plus one pixel, so the minus one keeps the outline inside the
        // region.
        g.drawRect(layout.getXInt(), layout.getYInt(), layout.getWidthInt() - 1, layout.getHeightInt() - 1);
        g.drawRect(layout.getXInt() + 2, layout.getYInt() + 2, layout.getWidthInt() - 5, layout.getHeightInt() - 5);
        if (active) {
            g.setColor(YELLOW);
        } else {
            g.setColor(WHITE);
        }
        g.drawRect(layout.getXInt() + 1, layout.getYInt() + 1, layout.getWidthInt() - 3, layout.getHeightInt() - 3);
    }


    @Override
    protected final BufferedImage renderImage(Layer.LayerItem layerItem) {
        // These casts rely on createItem and initState, which produce exactly these types for this
        // selector.
        var item = (LayerSelectorRender) layerItem;
        var state = (LayerSelectorState) item.getState();

        // The image is the layer size times the scale, so all drawing below is in screen pixels.
        Size layerSize = state.sizeState.scale(state.scaleState);
        var width = layerSize.getIntWidth();
        var height = layerSize.getIntHeight();

        BufferedImage bi = Unit.createImage(width, height);
        Graphics2D g = bi.createGraphics();

        MouseRegionManager regionManager = state.getMouseRegionManager();
        MouseRegion[] regions = regionManager.getMouseRegions();
        // Only the four corners are always drawn; an edge or center region appears only when it is
        // the selected one.
        for (MouseRegion mr : regions) {
            switch (mr.getType()) {
                case TOP_LEFT, TOP_RIGHT, BOTTOM_RIGTH, BOTTOM_LEFT ->
                        drawHandle(g, mr, false);
                default -> {
                }
            }

        }

        // Drawn after the corners, so a selected corner is repainted over its normal version in
        // the active color.
        if (regionManager.getSelected() != null) {
            drawHandle(g, regionManager.getSelected(), true);
        }

        // The frame is built from four passes: solid black at the edge, then white dashed and
        // black offset-dashed on the same inset-1 rectangle, then solid black at inset 2.
        g.setColor(BLACK);
        g.setStroke(SOLID_STROKE);
        g.drawRect(0, 0, width - 1, height - 1);

        g.setColor(WHITE);
        g.setStroke(DASHED_STROKE);
        g.drawRect(1, 1, width - 3, height - 3);

        g.setColor(BLACK);
        g.setStroke(DASHED_OFFSET_STROKE);
        g.drawRect(1, 1, width - 3, height - 3);

        g.setColor(BLACK);
        g.setStroke(SOLID_STROKE);
        g.drawRect(2, 2, width - 5, height - 5);


        // Releases the graphics context; the image itself is returned to the caller.
        g.dispose();
        return bi;
    }

    public class LayerSelectorState extends UnitHandleState {

        /**
         * Cached per state object, so each snapshot computes its regions once, from its own
         * values, on first request.
         */
        private MouseRegionManager mouseRegionManager;

        protected LayerSelectorState() {
            super();
        }

        public MouseRegionManager getMouseRegionManager() {
            if (mouseRegionManager != null) {
                return mouseRegionManager;
            }
            return this.mouseRegionManager = new MouseRegionManager(this);
        }

        @Override
        public LayerSelector getOwner() {
            // Returns the enclosing selector, which owns this state.
            return LayerSelector.this;
        }
    }

    public final class LayerSelectorChanges extends UnitHandleChanges {

        protected LayerSelectorChanges(Layer.LayerState prevState, Layer.LayerState currState) {
            super(prevState, currState);
        }
    }

    public final class LayerSelectorRender extends UnitHandleItem {

        protected LayerSelectorRender(UnitChanges changes, UnitItem prevItem) {
            super(changes, prevItem);
        }
    }

    private LayerSelectorState makeDefaultName() {
        return new LayerSelectorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState currState) {
        return new LayerSelectorChanges((Layer.LayerState) prevState, (Layer.LayerState) currState);
    }


    @Override
    protected final VisibleUnitItem createItem(UnitChanges changes, UnitItem prevItem) {
        return new LayerSelectorRender(changes, prevItem);
    }

    @Override
    public LayerSelectorState getState() {
        return (LayerSelectorState) super.getState();
    }

    /**
     * Supplies the state type that renderImage casts to; its region manager is created lazily.
     */
    @Override
    protected State.ItemState initState() {
        return new LayerSelectorState();
    }
}
