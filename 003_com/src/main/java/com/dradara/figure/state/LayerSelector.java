/*
 * Selection handle around a Layer, whose area is split into a three by three grid of cells.
 * LayerZones builds the nine cells from the item state's size and scale and, when the mouse is
 * inside, picks the cell under the cursor; the item state keeps those zones once built.
 * renderImage outlines the four corner cells, draws the hit cell in yellow on top, then draws a
 * border along the image edge. The overrides initState, initChanges and createItem supply this
 * class's inner types, and the getters cast the base state back to them.
 */
package com.dradara.figure.state;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.dradara.layer.Layer;
import com.dradara.layer.Unit;
import com.dradara.layer.UnitHandle;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateGroup;

public final class LayerSelector extends UnitHandle<Layer>
{
    public static final String LAYER_SELECTOR_ID = "layerSelector";
    private static final int MAX_CELL_SIZE = 25;
    private static final int MIN_CELL_SIZE = 10;

    private LayerSelector(final Layer context) {
        super(context, "layerSelector");
    }

    /**
     * Draws three nested rectangles for a cell: black at the edge, black two pixels in, and
     * between them yellow for the hit cell or white otherwise. For a scaled layout at 0,0 of size
     * 20 by 20, the calls are drawRect(0,0,19,19), drawRect(2,2,15,15) and drawRect(1,1,17,17).
     */
    private void drawCell(final Graphics2D graphics, final LayerCell layerCell, final boolean b) {
        graphics.setStroke(SOLID_STROKE);
        graphics.setColor(BLACK);
        // The cell layout is in item units and is scaled by the player's scale into image pixels.
        final Layout scale = layerCell.getLayout().scale(this.getPlayer().getScale());
        graphics.drawRect(scale.getXInt(), scale.getYInt(), scale.getWidthInt() - 1, scale.getHeightInt() - 1);
        graphics.drawRect(scale.getXInt() + 2, scale.getYInt() + 2, scale.getWidthInt() - 5, scale.getHeightInt() - 5);
        if (b) {
            graphics.setColor(YELLOW);
        }
        else {
            graphics.setColor(WHITE);
        }
        graphics.drawRect(scale.getXInt() + 1, scale.getYInt() + 1, scale.getWidthInt() - 3, scale.getHeightInt() - 3);
    }

    @Override
    protected final BufferedImage renderImage(final LayerItem editorItemState) {
        // The binding must be a LayerSelectorBinding as made by createItem, or the cast throws.
        final LayerSelectorBinding layerBinding = (LayerSelectorBinding)editorItemState;
        final LayerSelectorItemState itemState = (LayerSelectorItemState)layerBinding.getState();
        final Size scale = itemState.sizeState.scale(itemState.scaleState);
        final int intWidth = scale.getIntWidth();
        final int intHeight = scale.getIntHeight();
        final BufferedImage image = Unit.createImage(intWidth, intHeight);
        final Graphics2D graphics = image.createGraphics();
        // The zones come from the item state's cache, so the cells and the hit cell are the ones
        // computed at the first getZones call.
        final LayerZones zones = itemState.getZones();
        LayerCell[] cells;
        for (int length = (cells = zones.getCells()).length, i = 0; i < length; ++i) {
            final LayerCell layerCell = cells[i];
            // Only the corner cells are outlined.
            switch (layerCell.getKind() - 1) {
                // Kinds 1, 3, 5 and 7 are the TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT and BOTTOM_LEFT
                // values in LayerType; edge and center cells are skipped.
                case 0:
                case 2:
                case 4:
                case 6: {
                    this.drawCell(graphics, layerCell, false);
                    continue;
                }
            }
        }
        if (zones.getHitCell() != null) {
            // The hit cell is drawn after the corners, so its yellow line overlays a corner
            // outline it shares, and an edge or center cell shows only while hit.
            this.drawCell(graphics, zones.getHitCell(), true);
        }
        // The border is four rectangles: solid black at the edge, white then black with the two
        // dashed strokes one pixel in, and solid black two pixels in.
        graphics.setColor(BLACK);
        graphics.setStroke(SOLID_STROKE);
        graphics.drawRect(0, 0, intWidth - 1, intHeight - 1);
        graphics.setColor(WHITE);
        graphics.setStroke(DASHED_STROKE);
        graphics.drawRect(1, 1, intWidth - 3, intHeight - 3);
        graphics.setColor(BLACK);
        graphics.setStroke(DASHED_OFFSET_STROKE);
        graphics.drawRect(1, 1, intWidth - 3, intHeight - 3);
        graphics.setColor(BLACK);
        graphics.setStroke(SOLID_STROKE);
        graphics.drawRect(2, 2, intWidth - 5, intHeight - 5);
        graphics.dispose();
        return image;
    }

    /**
     * One grid cell, holding a LayerType kind and a layout in unscaled item units.
     */
    public static final class LayerCell
    {
        private final int kind;
        private final Layout layout;

        public LayerCell(final int kind, final int x, final int y, final int width, final int height) {
            this.kind = kind;
            this.layout = new Layout(x, y, width, height);
        }

        public final int getKind() {
            return this.kind;
        }

        public final Layout getLayout() {
            return this.layout;
        }
    }

    /**
     * The nine cells, in order TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT,
     * LEFT, CENTER, plus the cell under the cursor or null.
     */
    public static final class LayerZones
    {
        private final LayerCell[] cells;
        private final LayerCell hitCell;

        public LayerZones(final LayerSelectorItemState layerSelectorItemState) {
            this.cells = new LayerCell[9];
            LayerCell cell;
            final Size size = new Size(layerSelectorItemState.sizeState);
            final int widthInt = size.getWidthInt();
            final int heightInt = size.getHeightInt();
            final Size screenSize = layerSelectorItemState.sizeState.scale(layerSelectorItemState.scaleState);
            // A cell side is a third of the side, kept between 10 and 25 on screen.
            final int max = Math.max(Math.min(screenSize.getIntWidth() / 3, 25), 10);
            // The screen-pixel side is converted back into item units by the scale state and then
            // truncated to int.
            final int cellWidth = (int)layerSelectorItemState.scaleState.unscale(max);
            final int max2 = Math.max(Math.min(screenSize.getIntHeight() / 3, 25), 10);
            final int cellHeight = (int)layerSelectorItemState.scaleState.unscale(max2);
            // Corner cells have the cell size, edge cells span what is left between two corners,
            // and the center fills the middle. With width 100 and cell width 20, the top cell
            // starts at x 20 and is 60 wide, and the top right cell starts at x 80.
            this.cells[0] = new LayerCell(1, 0, 0, cellWidth, cellHeight);
            this.cells[1] = new LayerCell(2, cellWidth, 0, widthInt - cellWidth * 2, cellHeight);
            this.cells[2] = new LayerCell(3, widthInt - cellWidth, 0, cellWidth, cellHeight);
            this.cells[3] = new LayerCell(4, widthInt - cellWidth, cellHeight, cellWidth, heightInt - cellHeight * 2);
            this.cells[4] = new LayerCell(5, widthInt - cellWidth, heightInt - cellHeight, cellWidth, cellHeight);
            this.cells[5] = new LayerCell(6, cellWidth, heightInt - cellHeight, widthInt - cellWidth * 2, cellHeight);
            this.cells[6] = new LayerCell(7, 0, heightInt - cellHeight, cellWidth, cellHeight);
            this.cells[7] = new LayerCell(8, 0, cellHeight, cellWidth, heightInt - cellHeight * 2);
            this.cells[8] = new LayerCell(9, cellWidth, cellHeight, widthInt - cellWidth * 2, heightInt - cellHeight * 2);
            LayerCell hitCell = null;
            // Hit testing runs only while the mouse is inside; otherwise hitCell stays null.
            if (layerSelectorItemState.mouseEnterState.value) {
                // The cursor position is truncated to int and tested against the unscaled cell
                // layouts.
                final int cursorX = (int)layerSelectorItemState.mousePositionState.x;
                final int cursorY = (int)layerSelectorItemState.mousePositionState.y;
                LayerCell[] cells;
                for (int length = (cells = this.cells).length, i = 0; i < length; ++i) {
                    // The first matching cell in array order wins, so corners are checked before
                    // edges and the center comes last.
                    if ((cell = cells[i]).getLayout().isEnter(cursorX, cursorY)) {
                        hitCell = cell;
                        break;
                    }
                }
            }
            this.hitCell = hitCell;
        }

        public final LayerCell[] getCells() {
            return this.cells;
        }

        public final LayerCell getHitCell() {
            return this.hitCell;
        }
    }

    public final class LayerSelectorItemState extends UnitHandleState
    {
        /**
         * Built lazily on the first getZones call and never reassigned afterwards, so later size,
         * scale or mouse changes on this state object are not reflected in it.
         */
        private LayerZones zones;

        protected LayerSelectorItemState() {
            super();
        }

        public final LayerZones getZones() {
            if (this.zones != null) {
                return this.zones;
            }
            return this.zones = new LayerZones(this);
        }

        private LayerSelector getOuter() {
            return LayerSelector.this;
        }

        /**
         * Each owner accessor returns the enclosing selector, typed as one of its supertypes.
         */
        public final Layer getOwnerEditor() {
            return LayerSelector.this;
        }

        public final UnitHandle getOwnerClip() {
            return LayerSelector.this;
        }

        public final Unit getOwnerContext() {
            return LayerSelector.this;
        }

        public final StateGroup getOwnerGroup() {
            return LayerSelector.this;
        }

        public final State getOwnerState() {
            return LayerSelector.this;
        }

        @Override
        public final LayerSelector getOwner() {
            return LayerSelector.this;
        }
    }

    public final class LayerSelectorChanges extends UnitHandleChanges
    {
        protected LayerSelectorChanges(final LayerState editorItemChanges, final LayerState editorItemChanges2) {
            super(editorItemChanges, editorItemChanges2);
        }
    }

    public final class LayerSelectorBinding extends UnitHandleItem
    {
        protected LayerSelectorBinding(final UnitChanges nodeChanges, final UnitItem nodeBinding) {
            super(nodeChanges, nodeBinding);
        }
    }

    /**
     * Integer kinds used by LayerCell. Their values 1 to 9 match the kinds LayerZones assigns.
     */
    public static final class LayerType
    {
        public static final int TOP_LEFT = 1;
        public static final int TOP = 2;
        public static final int TOP_RIGHT = 3;
        public static final int RIGHT = 4;
        public static final int BOTTOM_RIGHT = 5;
        public static final int BOTTOM = 6;
        public static final int BOTTOM_LEFT = 7;
        public static final int LEFT = 8;
        public static final int CENTER = 9;
        private static final int[] VALUES;

        static {
            VALUES = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        }

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared VALUES array.
            return VALUES.clone();
        }

        private static int[] newValues() {
            return new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        }
    }

    private LayerSelectorItemState createItemState() {
        return new LayerSelectorItemState();
    }

    @Override
    protected final State.ItemChanges initChanges(final State.ItemState itemState, final State.ItemState itemState2) {
        // Both arguments must be LayerState, or the casts throw ClassCastException.
        return new LayerSelectorChanges((LayerState)itemState, (LayerState)itemState2);
    }

    @Override
    protected final UnitItem createItem(final UnitChanges nodeChanges, final UnitItem nodeBinding) {
        return new LayerSelectorBinding(nodeChanges, nodeBinding);
    }

    private LayerSelectorItemState currentItemState() {
        return (LayerSelectorItemState)super.getState();
    }

    /**
     * All five getters return the same cast state object and differ only in declared type.
     */
    public final LayerState getEditorState() {
        return (LayerSelectorItemState)super.getState();
    }

    public final LayerState getVisualState() {
        return (LayerSelectorItemState)super.getState();
    }

    public final UnitState getNodeState() {
        return (LayerSelectorItemState)super.getState();
    }

    @Override
    public final LayerSelectorItemState getState() {
        return (LayerSelectorItemState)super.getState();
    }

    public final State.ItemState getItemState() {
        return (LayerSelectorItemState)super.getState();
    }
    
    @Override
    protected final State.ItemState initState() {
        // This creation is what makes the LayerSelectorItemState casts in the getters and
        // renderImage succeed.
        return this.createItemState();
    }
}
